/*
 * Holds one permission name string as a compile-time constant.
 */
package jp.co.evbelio.triviasaga_en;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.Xeen.QPro.permission.C2D_MESSAGE";  
    }
}
