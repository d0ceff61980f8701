/*
 * Stand-in for libgcl, which WeebyChat loads first. Nothing here provides it and nothing calls
 * into it: an empty library, so that System.loadLibrary("gcl") succeeds.
 */
