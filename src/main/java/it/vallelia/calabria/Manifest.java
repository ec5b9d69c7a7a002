package it.vallelia.calabria;

/** Forwardings to access default Manifest definitions. */
public final class Manifest {
  public static final class permission {
    /**
     * Follows the package.permission.C2D_MESSAGE naming used for cloud messaging.
     */
    public static final String C2D_MESSAGE = "it.vallelia.calabria.permission.C2D_MESSAGE";
  }
}
