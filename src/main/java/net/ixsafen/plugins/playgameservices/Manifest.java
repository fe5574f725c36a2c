package net.ixsafen.plugins.playgameservices;

public final class Manifest {
	public static final class permission {
		/**
		 * Holds the same string as net.ixsafen.Manifest's constant; edit both together.
		 */
		public static final String C2D_MESSAGE = "com.example.app.permission.C2D_MESSAGE";
	}
}
