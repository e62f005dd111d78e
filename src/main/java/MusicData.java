/**
 * Groups constant lookup tables, which are implicitly public, static and final, so implementing
 * classes can read them by simple name. slotStats holds sixty ints in twelve groups of five:
 * groups 0–3 repeat 50,5,16,1,250, groups 4–7 repeat 30,1,16,1,90, and groups 8–11 repeat
 * 6,50,24,1,18. levelTypes holds six runs of fourteen bytes, and run n starts at index 14*n with 0
 * and ends with 32. levelDifficulties holds twelve pairs, each made of two adjacent values in
 * either order, such as 3,2 or 6,7. The program tables group short codes by part: three ringtone
 * rows and two bass rows of six, six chord rows of nine, and eleven lead and eleven pad entries.
 * soloStartTable is built when the interface is initialized. In every row, partnerStartTable has
 * the same second value as soloStartTable and a smaller first value, such as 9,6 against 6,6.
 */
interface MusicData
{

	static final int slotStats[] = {
        50, 5, 16, 1, 250, 50, 5, 16, 1, 250, 50, 5, 16, 1, 250, 50, 5, 16, 
        1, 250, 30, 1, 16, 1, 90, 30, 1, 16, 1, 90, 30, 1, 16, 1, 
        90, 30, 1, 16, 1, 90, 6, 50, 24, 1, 18, 6, 50, 24, 1, 18, 
        6, 50, 24, 1, 18, 6, 50, 24, 1, 18
    };
    static final byte levelTypes[] = {
             0, 7, 3, 6, 5, 8, 1, 16, 20, 21, 22, 23,
             24, 32, 0, 20, 3, 7, 6, 8, 15, 16, 31, 21,
             22, 23, 3, 32, 0, 3, 6, 13, 8, 14, 15, 28,
             21, 4, 20, 29, 30, 32, 0, 3, 9, 6, 10, 7,
             15, 25, 20, 23, 21, 26, 27, 32, 0, 3, 1, 6,
             20, 8, 15, 17, 18, 20, 21, 27, 19, 32, 0, 3,
             1, 6, 2, 14, 15, 16, 20, 21, 23, 3, 31, 32
    };
    static final byte levelDifficulties[] = {
             0, 1, 0, 1, 4, 5, 0, 1, 3, 2,
             5, 4, 6, 7, 8, 9, 11, 10, 7, 6,
             9, 8, 10, 11
    };
    static final short programsRingtone[][] = {
         {
            238, 247, 256, 257, 260, 453
         }, {
            240, 249, 256, 258, 263, 457
         }, {
            241, 250, 256, 257, 262, 460
         }
    };
    static final short programsDrum[] = {
            533, 534, 535, 536, 545, 546, 547, 548, 549, 550, 551, 552
    };
    static final short programsBass[][] = {
            {
                    243, 252, 266, 257, 264, 463
            }, {
                    244, 253, 256, 257, 262, 466
         }
    };
    static final short programsChords[][] = {
         {
            384, 390, 396, 396, 396, 468, 469, 469, 469
         }, {
            385, 391, 396, 398, 396, 470, 469, 471, 469
         }, {
            386, 392, 396, 399, 396, 472, 469, 473, 469
         }, {
            387, 393, 396, 400, 396, 474, 469, 475, 469
         }, {
            388, 394, 396, 401, 396, 476, 469, 477, 469
         }, {
            389, 395, 397, 397, 397, 478, 479, 479, 479
         }
    };
    static final short programsLead[] = {
            480, 481, 482, 483, 484, 485, 486, 490, 491, 492, 493
    };
    static final short programsPad[] = {
            429, 430, 431, 432, 433, 434, 435, 439, 440, 441, 442
    };

    /**
     * Builds five pairs, one per level, matching the five rows of partnerStartTable.
     */
    static int[][] createSoloStartTable() {
        int[][] ints = new int[5][];

        ints[0] = new int[]{1, 0};
        ints[1] = new int[]{9, 6};
        ints[2] = new int[]{1, 7};
        ints[3] = new int[]{8, 0};
        ints[4] = new int[]{7, 0};

        return ints;
    }
    static final int soloStartTable[][] = createSoloStartTable();
    static final int partnerStartTable[][] = {
            {
                    0, 0
            }, {
                    6, 6
            }, {
                    0, 7
            }, {
                    5, 0
            }, {
                    4, 0
            }
    };

    /** The x position of the message box for each message kind. */
    static final int messageBoxX[] = {
            88, 88, 88, 88
    };
    /** The cost of one unit of each unit type. */
    static final int unitCosts[] = {
            1, 1, 1, 1, 1
    };
}
