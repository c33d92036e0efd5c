/*
 * Exposes the app-specific C2D_MESSAGE permission name as a constant.
 */
package jp.co.calrotec.evapuzzlebuster.a;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.calrotec.evapuzzlebuster.a.permission.C2D_MESSAGE";
    }
}
