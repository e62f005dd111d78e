/**
 * Exposes the screen size as logoWidth and logoHeight and runs init through the initialized
 * constant when the interface's static fields are set up. init builds a three-entry delays array
 * and two row tables: table1 has 16 rows of three ints and table2 has 15 rows of four. The second
 * column of each row drops a leading slash and parses the rest, so "/6".substring(1) gives "6" and
 * then 6, and "/14" gives 14. init then returns true, which becomes the value of initialized.
 */
interface TableSource {

   
    public static final int logoWidth = ScreenSize.width;
    public static final int logoHeight = ScreenSize.height;
    public static final boolean initialized = init();
    
    public static boolean init(){
        
        int[] delays = {45,30,35};

        int[][] table1 = {
            {0,Integer.parseInt("/6".substring(1)),1},
            {7,Integer.parseInt("/6".substring(1)),1},
            {8,Integer.parseInt("/6".substring(1)),1},
            {1,Integer.parseInt("/6".substring(1)),2},
            {2,Integer.parseInt("/6".substring(1)),2},
            {6,Integer.parseInt("/5".substring(1)),0},
            {7,Integer.parseInt("/5".substring(1)),0},
            {11,Integer.parseInt("/6".substring(1)),0},
            {6,Integer.parseInt("/6".substring(1)),0},
            {2,Integer.parseInt("/5".substring(1)),0},
            {9,Integer.parseInt("/5".substring(1)),0},
            {10,Integer.parseInt("/5".substring(1)),0},
            {4,Integer.parseInt("/5".substring(1)),0},
            {4,Integer.parseInt("/6".substring(1)),0},
            {3,Integer.parseInt("/6".substring(1)),0},
            {12,Integer.parseInt("/6".substring(1)),0}
        };

        int[][] table2 = {
            {0,Integer.parseInt("/8".substring(1)),1,1},
            {0,Integer.parseInt("/9".substring(1)),1,1},
            {0,Integer.parseInt("/10".substring(1)),1,1},
            {0,Integer.parseInt("/11".substring(1)),1,1},
            {0,Integer.parseInt("/12".substring(1)),1,1},
            {0,Integer.parseInt("/13".substring(1)),1,1},
            {0,Integer.parseInt("/14".substring(1)),1,1},
            {5,Integer.parseInt("/6".substring(1)),1,1},
            {16,Integer.parseInt("/6".substring(1)),1,1},
            {1,Integer.parseInt("/5".substring(1)),1,1},
            {5,Integer.parseInt("/5".substring(1)),1,1},
            {9,Integer.parseInt("/6".substring(1)),1,1},
            {14,Integer.parseInt("/6".substring(1)),1,1},
            {10,Integer.parseInt("/6".substring(1)),1,1},
            {15,Integer.parseInt("/6".substring(1)),1,1}
        };
        
        return true;
    }
}
