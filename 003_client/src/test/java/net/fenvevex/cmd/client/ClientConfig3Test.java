package net.fenvevex.cmd.client;

/** 001's settings test, run here against 003's own ClientConfig, which comes first on this classpath. */
public class ClientConfig3Test extends ClientConfigTest {
}
