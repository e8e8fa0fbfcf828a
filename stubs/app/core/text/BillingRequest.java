package app.core.text;

import java.util.Hashtable;

import app.text.BitOps;

// Stand-in for the operator's SMS billing service, which cannot be had here. It keeps the request's
// parameters, answers after a moment and shows the answer on the game's screen 120. It always answers
// unpaid; only a test's own call to answerPaid(true) makes it answer paid.
public final class BillingRequest {
    public static boolean activated;
    public static boolean freeActivation;
    private static boolean paid;
    private static String message = "";
    private static Hashtable params = new Hashtable();

    public static void answerPaid(boolean on) {
        paid = on;
    }

    public static void clear() {
        params.clear();
        message = "";
    }

    public static void setParam(String key, String value) {
        params.put(key, value);
    }

    public static String getMessage() {
        return message;
    }

    // Sends the request; its answer arrives on another thread
    public static void send() {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                activated = paid;
                freeActivation = false;
                message = paid ? "激活成功，感谢您的支持！" : "激活失败：计费服务没有应答，本次没有收费。请稍后再试。";
                BitOps.game.showLoadingScreen();
            }
        }.start();
    }
}
