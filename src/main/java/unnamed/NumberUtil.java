/*
 * Integer helpers: an absolute value and a random int below a bound whose sign is chosen by a
 * mode.
 */
package unnamed;

import java.util.Random;

public class NumberUtil {
    public static int abs(int nValue){
      if (nValue < 0){
        return -nValue;
      }
      return nValue;
    }

    //随机数函数
    public static int randomInt(int nLargest, int mode) {
      Random rand = new Random();
      int nReturnValue = 0;
      // Java's % keeps the dividend's sign, so mode 1 clears the sign bit to give 0..nLargest-1
      // and mode 2 sets it to give -(nLargest-1)..0; other modes return 0, and nLargest 0 throws
      // ArithmeticException.
      switch (mode) {
        case 0: //带负数
          nReturnValue = rand.nextInt() % nLargest;
          break;
        case 1: //不是负数
          nReturnValue = (rand.nextInt() & 0x7FFFFFFF) % nLargest;
          break;
        case 2: //负数
          nReturnValue = (rand.nextInt() | 0x80000000) % nLargest;
          break;
        default:
          break;
      }
      return nReturnValue;
    }
}
