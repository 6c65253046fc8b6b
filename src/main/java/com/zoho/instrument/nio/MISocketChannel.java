package com.zoho.instrument.nio;

import com.zoho.instrument.IOAnalytics;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.nio.ch.SelChImpl;
import sun.nio.ch.SelectionKeyImpl;

/**
*	MISocketChannel wraps an underlying socket channel
*	and records its read and write activity in IOAnalytics
*
*/
class MISocketChannel extends SocketChannel implements SelChImpl
{
	private SocketChannel channel;

	private SocketAddress remoteAddress;

	/**
	 * Looked up on first close. The method is protected in AbstractSelectableChannel, so it can be
	 * called on another channel only through reflection.
	 */
	private static Method implCloseSelectableChannel_meth;

	private static Logger logger = Logger.getLogger(MISocketChannel.class.getName());

	/**
	*	MISocketChannel Constructor
	*	@param provider selector provider
	*	@param channel underlying socket channel
	*/
	public MISocketChannel(SelectorProvider provider, SocketChannel channel)
	{
		super(provider);
		this.channel = channel;
	}

	/**
	 * Runs the underlying channel's close hook directly. Any lookup, access or close failure is
	 * rethrown wrapped in an IOException.
	 */
	@Override
	protected void implCloseSelectableChannel() throws IOException
	{
		try
		{
			logger.info("implCloseSelectable called ...");
			if(implCloseSelectableChannel_meth == null)
			{
				Class clazz = AbstractSelectableChannel.class;
				implCloseSelectableChannel_meth = clazz.getDeclaredMethod("implCloseSelectableChannel", null);
				implCloseSelectableChannel_meth.setAccessible(true);
			}
			implCloseSelectableChannel_meth.invoke(channel, null);
		}
		catch(Exception excp)
		{
			throw new IOException(excp);
		}
	}

	@Override
	protected void implConfigureBlocking(boolean block) throws IOException
	{
		logger.info("implConfigureBlocking called ...");
		// the underlying channel's own blocking state must follow, or its reads and writes keep the old mode
		channel.configureBlocking(block);
	}


	/**
	*	connect call to underlying provider 
	*	@param remote remote socket address
	*/
	@Override
	public boolean connect(SocketAddress remote) throws IOException
	{
		// Kept before connecting, so later reads and writes are recorded against the requested
		// address, even while a non-blocking connect is still pending.
		remoteAddress = remote;
		return channel.connect(remote);
	}

	/**
	*	read call to underlying provider
	*	to record socket layer read activity
	*	@param dst destination buffer
	*/
	@Override
	public int read(ByteBuffer dst) throws IOException
	{
		// The count is recorded as returned, including -1 at end of stream and 0 when a
		// non-blocking read finds nothing.
		int bytes = channel.read(dst);
		recordReadSocketActivity(bytes, remoteAddress);
		return bytes;
	}

	/**
	*	scatter read call 
	*	@param dsts destination buffers
	*	@param offset offset in the buffer array
	*	@param length number of buffers
	*/
	@Override
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException
	{
		long bytes = channel.read(dsts, offset, length);
		recordReadSocketActivity(bytes, remoteAddress);
		return bytes;
	}

	/**
	*	write call to underlying provider
	*	to record socket layer write activity
	*	@param src source buffer
	*/
	@Override
	public int write(ByteBuffer src) throws IOException
	{
		// The count passed to IOAnalytics is the number of bytes the underlying channel accepted,
		// which can be less than src held.
		int bytes = channel.write(src);
		recordWriteSocketActivity(bytes, remoteAddress);
		return bytes;
	}

	/**
	*	gather write call
	*	@param srcs source buffers
	*	@param offset offset in the buffer array
	*	@param length number of buffers
	*/
	@Override
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException
	{
		long bytes = channel.write(srcs, offset, length);
		recordWriteSocketActivity(bytes, remoteAddress);
		return bytes;
	}

	/**
	 * Until connect is called the address is null, and an address that is not an InetSocketAddress
	 * fails the cast. Any such failure is only logged, so recording never changes the read or
	 * write result.
	 */
	private static void recordReadSocketActivity(long bytes, SocketAddress remote)
	{
		try
		{
			InetSocketAddress address = (InetSocketAddress) remote;
			IOAnalytics.addRX(address.getAddress(), bytes, address.getPort());
		}
		catch(Exception excp)
		{
			logger.log(Level.SEVERE, "Exception while adding rx to IOAnalytics", excp);
		}
	}

	private static void recordWriteSocketActivity(long bytes, SocketAddress remote)
	{
		try
		{
			InetSocketAddress address = (InetSocketAddress) remote;
			IOAnalytics.addTX(address.getAddress(), bytes, address.getPort());
		}
		catch(Exception excp)
		{
			logger.log(Level.SEVERE, "Exception while adding tx to IOAnalytics", excp);
		}
	}

	//Defaults

	@Override
	public int hashCode()
	{
		// Follows the underlying channel so it agrees with equals, which treats the wrapper and
		// its channel as equal.
		return channel.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || channel.equals(obj);
	}

	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException
	{
		return channel.getOption(name);
	}

	@Override
	public Set<SocketOption<?>> supportedOptions()
	{
		return channel.supportedOptions();
	}

	@Override
	public SocketChannel bind(SocketAddress local) throws IOException
	{
		return channel.bind(local);
	}

	@Override
	public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException
	{
		return channel.setOption(name, value);
	}

	@Override
	public SocketChannel shutdownInput() throws IOException
	{
		return channel.shutdownInput();
	}

	@Override
	public String toString()
	{
		return channel.toString();
	}

	@Override
	public SocketChannel 	shutdownOutput() throws IOException
	{
		return channel.shutdownOutput();
	}

	@Override
	public Socket socket()
	{
		return channel.socket();
	}

	@Override
	public boolean isConnected()
	{
		return channel.isConnected();
	}

	@Override
	public boolean isConnectionPending()
	{
		return channel.isConnectionPending();
	}

	@Override
	public boolean finishConnect() throws IOException
	{
		return channel.finishConnect();
	}

	@Override
	public SocketAddress getRemoteAddress() throws IOException
	{
		return channel.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalAddress() throws IOException
	{
		return channel.getLocalAddress();
	}

	// Selector support: a selector of the underlying provider takes only its own channel type, so
	// the wrapper hands it the underlying channel's descriptor and ready-set translation

	@Override
	public FileDescriptor getFD()
	{
		// Each selector method casts the underlying channel to SelChImpl and fails with
		// ClassCastException if it is not one.
		return ((SelChImpl) channel).getFD();
	}

	@Override
	public int getFDVal()
	{
		return ((SelChImpl) channel).getFDVal();
	}

	@Override
	public boolean translateAndUpdateReadyOps(int ops, SelectionKeyImpl ski)
	{
		return ((SelChImpl) channel).translateAndUpdateReadyOps(ops, ski);
	}

	@Override
	public boolean translateAndSetReadyOps(int ops, SelectionKeyImpl ski)
	{
		return ((SelChImpl) channel).translateAndSetReadyOps(ops, ski);
	}

	@Override
	public int translateInterestOps(int ops)
	{
		return ((SelChImpl) channel).translateInterestOps(ops);
	}

	@Override
	public void kill() throws IOException
	{
		((SelChImpl) channel).kill();
	}
}
