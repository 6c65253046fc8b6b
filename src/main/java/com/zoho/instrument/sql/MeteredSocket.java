package com.zoho.instrument.sql;

/**
 * Socket of a JDBC connection whose traffic is metered; a SQLCall only keeps a reference to it.
 */
public class MeteredSocket {
}
