/**
 * Prints fixed build identification text whose parts start with the @(#) marker that the what
 * command finds.
 */
public class What extends Object {
   public static void main(String[] args) {
      System.out.println("@(#)"
         + "/repo/buildusr/workspace/client_delivery/repo/crbs/build/lm/emas/emToolboxLmU"
         + " emtoolbox jvm \n@(#)" + "CXC1725027/27 R523A75 2022-04-21 04:21:29"
         + " 0a3fdbc8-c792c6e6-bfa9\n");
   }
}
