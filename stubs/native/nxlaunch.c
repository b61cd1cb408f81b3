/*
 * STAND-IN for the launcher library (libnxlaunch.so) and the per-game profile libraries
 * (libnxprofile_<title id>.so) of the game runtime, which can't be had. Native.load only loads
 * them after libnxhost.so; every native method lives in the stand-in nxhost.c, so these
 * libraries hold nothing but this marker.
 */
const char nx_stand_in[] = "stand-in: no game runtime";
