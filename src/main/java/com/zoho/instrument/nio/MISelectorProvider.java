/*
 * Hands every channel-opening call to an underlying SelectorProvider. Only channels from
 * openSocketChannel are wrapped in MISocketChannel, so that their reads and writes are counted per
 * remote address in IOAnalytics. Selectors, pipes, server, datagram and inherited channels come
 * back as the underlying provider made them.
 */
package com.zoho.instrument.nio;

import java.io.IOException;
import java.net.ProtocolFamily;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.logging.Logger;

import sun.nio.ch.DefaultSelectorProvider;

/**
*	MISelectorProvider delegates to an underlying Selector Provider
*	and wraps the socket channels it opens
*
*/
public class MISelectorProvider extends SelectorProvider
{
	private SelectorProvider provider;
	
	private static Logger logger = Logger.getLogger(MISelectorProvider.class.getName());
	
	/**
	*	Default Selector Provider Constructor
	* 	actual SelectorProvider implementation obtained
	*	through DefaultSelectorProvider.get()
	*/
	public MISelectorProvider()
	{
		// Uses the JDK's internal platform default provider.
		provider = DefaultSelectorProvider.get();
		logger.info("MISelector provider called with" + provider.getClass().getName());
	}
	
	/**
	*	Overloaded constructor MISelector Provider
	*	@param provider underlying selector provider
	*/
	public MISelectorProvider(SelectorProvider provider)
	{
		this.provider = provider;
		// A null provider fails here with a NullPointerException when its class name is logged.
		logger.info("MISelector provider called with" + provider.getClass().getName());
	}

	@Override
	public DatagramChannel openDatagramChannel() throws IOException
	{
		return provider.openDatagramChannel();
	}
	
	@Override
	public DatagramChannel openDatagramChannel(ProtocolFamily family) throws IOException
	{
		return provider.openDatagramChannel(family);
	}

	@Override
	public Pipe openPipe() throws IOException
	{
		return provider.openPipe();
	}

	@Override
	public AbstractSelector openSelector() throws IOException
	{
		return provider.openSelector();
	}

	@Override
	public ServerSocketChannel openServerSocketChannel() throws IOException
	{
		return provider.openServerSocketChannel();
	}

	@Override
	public SocketChannel openSocketChannel() throws IOException
	{
		SocketChannel channel = provider.openSocketChannel();
		// The wrapper is built with the underlying provider rather than this one, so its
		// provider() matches that of the selectors openSelector returns.
		return new MISocketChannel(provider,channel); 
	}

	@Override
	public Channel inheritedChannel() throws IOException
	{
		return provider.inheritedChannel();
	}
}
