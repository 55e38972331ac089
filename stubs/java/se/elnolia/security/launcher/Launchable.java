package se.elnolia.security.launcher;

/**
 * Stand-in for the launcher's view of a tool that it starts. The launcher, the host program
 * that starts the tools, is not available here.
 */
public interface Launchable {
}
