/*
 * Fixed-point sine and cosine for whole degrees, with each result scaled to an amplitude the
 * caller gives. Both functions read one 91-entry table holding 1024 times the cosine of 0 to 90
 * degrees. They pick the entry and its sign from the quadrant, using sin(x) = cos(90 - x) and the
 * mirror symmetry of each quarter turn.
 */
package app.text;

// Fixed-point trigonometry on a quarter-wave table scaled to 1024
public final class SinCosTable
{
    // Quarter-wave table: entry n is 1024 * cos(n degrees)
    private static int[] cosTable = {
        1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016,
        1014, 1011, 1008, 1005, 1002, 998, 994, 989,
        984, 979, 974, 968, 962, 956, 949, 943,
        935, 928, 920, 912, 904, 896, 887, 878,
        868, 859, 849, 839, 828, 818, 807, 796,
        784, 773, 761, 749, 737, 724, 711, 698,
        685, 672, 658, 644, 630, 616, 602, 587,
        573, 558, 543, 527, 512, 496, 481, 465,
        449, 433, 416, 400, 384, 367, 350, 333,
        316, 299, 282, 265, 248, 230, 213, 195,
        178, 160, 143, 125, 107, 89, 71, 54,
        36, 18, 0
    };

    static
    {
        // Tangent table scaled to 1024 (unused)
        int[] tanTable = {
            0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373,
            393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890,
            922, 955, 989, 1024, 1060, 1098, 1137, 1178, 1220, 1265, 1311, 1359, 1409, 1462, 1518, 1577, 1639, 1704,
            1774, 1847, 1926, 2010, 2100, 2196, 2300, 2412, 2534, 2668, 2813, 2974, 3152, 3349, 3571, 3822, 4107,
            4435, 4818, 5268, 5807, 6465, 7286, 8340, 9743, 11704, 14644, 19539, 29324, 58665
        };
    }

    // Sine Function
    public static int sin(int angle, int amplitude)
    {
        int value;

        // The quadrant comes from angle / 90; angles of 360 and above reach the default and return
        // 0.
        switch(angle / 90)
        {
            case 0: // 0 .. 90
                // Example: angle 30 reads cosTable[60] = 512, and with amplitude 100 the result is
                // 51200 >> 10 = 50.
                value = cosTable[90 - angle];
                break;
            case 1: // 90 .. 180
                value = cosTable[angle - 90];
                break;
            case 2: // 180 .. 270: negative range
                // At 270 this reads cosTable[0], giving -1024 and so the negated full amplitude.
                value = -cosTable[270 - angle];
                break;
            case 3: // 270 .. 360
                value = -cosTable[angle - 270];
                break;
            default:
                value = 0;
                break;
        }

        // Scale to the amplitude
        return ((value * amplitude) >> 10);
    }

    // Cosine Function
    public static int cos(int angle, int amplitude)
    {
        int value;

        switch(angle / 90)
        {
            case 0: // 0 .. 90
                // At angle 0 this reads 1024, so the result equals the amplitude.
                value = cosTable[angle];
                break;
            case 1: // 90 .. 180
                // Example: angle 120 reads -cosTable[60] = -512, so amplitude 100 gives -50.
                value = -cosTable[180 - angle];
                break;
            case 2: // 180 .. 270
                value = -cosTable[angle - 180];
                break;
            case 3: // 270 .. 360
                // At 270 this reads cosTable[90] = 0.
                value = cosTable[360 - angle];
                break;
            default:
                value = 0;
                break;
        }

        // Scale to the amplitude
        return ((value * amplitude) >> 10);
    }
}
