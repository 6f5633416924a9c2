package net.fenvevex.cmd.client;

/** 001's settings test, run here against 002's own ClientConfig, which comes first on this classpath. */
public class CEClientConfigTest extends ClientConfigTest {
}
