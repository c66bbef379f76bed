// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class DeleteOptions {
}
