package app.core.anim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.core.api.ImageProvider;
import app.core.res.ResourceSource;
import app.text.BitOps;

// A sprite animation read from /anim/<name>.bin: per action the image of the provider's pack that shows it
// and the image's anchor. With no provider the images come from the pack of the same name.
public final class Animation {
    private ResourceSource images;
    private short[] frames;
    private short[] anchorX;
    private short[] anchorY;
    private int action;
    private boolean stopped;

    public Animation(ImageProvider provider, String name, int actions) throws IOException {
        this.images = provider != null ? provider.getImages(0, 0) : new ResourceSource(name, actions, actions);
        InputStream data = getClass().getResourceAsStream(new StringBuffer().append("/anim/").append(name).append(".bin").toString());
        if (data == null) {
            throw new IOException(new StringBuffer().append("no animation ").append(name).toString());
        }
        DataInputStream in = new DataInputStream(data);
        int count = Math.min(actions, in.readUnsignedShort());
        this.frames = new short[count];
        this.anchorX = new short[count];
        this.anchorY = new short[count];
        for (int i = 0; i < count; i++) {
            this.frames[i] = in.readShort();
            this.anchorX[i] = in.readShort();
            this.anchorY[i] = in.readShort();
        }
        in.close();
    }

    public void setAction(int action) {
        this.action = action;
        this.stopped = false;
    }

    public int getAnchorX() {
        return this.anchorX[this.action];
    }

    public int getAnchorY() {
        return this.anchorY[this.action];
    }

    // Draws the action's image with its top left at (x, y); flags 0 = as it is, else a Sprite transform
    public void draw(int x, int y, int flags) {
        if (this.stopped || this.images.getImage(this.frames[this.action]) == null) {
            return;
        }
        BitOps.drawTransformed(this.images.image, x, y, 20, flags);
    }

    public void stop() {
        this.stopped = true;
    }

    public void release() {
        this.stopped = true;
        this.images.release();
    }
}
