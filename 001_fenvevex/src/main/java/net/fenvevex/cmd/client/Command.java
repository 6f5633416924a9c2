/*
 * Contract for a version-specific handler that reports its Version and runs a named command word.
 */
package net.fenvevex.cmd.client;

/**
 * Setup and running aspects of this application.
 * Each type of Command will implement this with the various
 * things needed.
 */
public interface Command {
 
 public Version getVersion();
 public void execute(String command);
 
}
