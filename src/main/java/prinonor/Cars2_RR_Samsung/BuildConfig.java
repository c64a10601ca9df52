package prinonor.Cars2_RR_Samsung;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
