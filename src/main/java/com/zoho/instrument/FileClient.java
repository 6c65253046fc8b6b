package com.zoho.instrument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File client is used to send the collected statistics to a file in the local file system.
 *
 */
public class FileClient  implements StatsClient {
	
   private String fileName;
   private String location;
   private int thresholdFileSizeInMB;
   /**
    * Each record is written as the decimal length, this separator, then the raw bytes, e.g.
    * "5$hello".
    */
   private static final  String SEPERATOR= "$";
   private String writing_file ;
   private FileOutputStream fout;
   private File current_file;
    private Lock lock= new ReentrantLock();
    private static  long mega_byte=1048576;
    private static Logger logger=Logger.getLogger(FileClient.class.getName());
  
   
   /**
    * @param fileName is name of the file.
    * @param thresholdFileSizeInMB threshold file size.
    * @param directoryLocation location of the directory.
    */
  public  FileClient(String fileName, int thresholdFileSizeInMB,String directoryLocation){
	  
	   this.fileName= fileName;
	   this.thresholdFileSizeInMB=thresholdFileSizeInMB;
	   this.location=directoryLocation;
	   // Data always goes to the "_wri" file. Rotated files take the base name plus a millisecond
	   // timestamp.
	   writing_file=fileName + "_wri";
	   
  }

  /**
   * Opens the file currently being written to, in append mode.
   * @throws Exception
   */
	public void initialize()  throws Exception {

		
		// location is joined without a separator, so it must end in a path separator.
		current_file=new File(location+writing_file);
		fout=new FileOutputStream(current_file, true);
		
	}

	@Override
	public void initialize(String remote_ip, int remote_port) throws Exception {
		
		
	}

	
	/**
	 * Save the data to file.
	 */
	public void send(byte[] data) throws Exception {
		
		// Rotation is checked before the write, so a file can grow past the threshold by up to one
		// record.
		checkFileSizeAndRotate();

		// The length is the byte count of data, not the character count, and uses the default
		// charset.
		byte[] lengthDef=(data.length+SEPERATOR).getBytes();
		byte[] finalData=new byte[data.length+lengthDef.length];
		System.arraycopy(lengthDef, 0, finalData, 0, lengthDef.length);
		System.arraycopy(data, 0, finalData, lengthDef.length, data.length);
		// under the rotation's lock, so the record never goes to a stream being closed or replaced
		lock.lock();
		try{
			fout.write(finalData);
		}finally{
			lock.unlock();
		}
		
		
	
	}

	@Override
	public void send() throws Exception {
		
		
	}

	@Override
	public ByteBuffer getByteBuffer() {
		return null;
	}

	@Override
	public void sendDataToServer(Object metrics) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Marshaller.marshall(metrics, out);
		send(out.toByteArray());
	}

	public void sendUdpDropStats() throws Exception {
		
		
	}		
	
	
	/**
	 * Rotates the file under the lock once it reaches the threshold size.
	 * @throws Exception
	 */
	private void checkFileSizeAndRotate()  throws Exception {
	  
		// The size is checked again under the lock so that only one caller renames and recreates
		// the file.
		if(isFileCrossedThresholdSize()){
			
			lock.lock();
		 try{
			 
			 if(isFileCrossedThresholdSize()){
				 renameCurrentFile();
				 createNewFile();
				 
			 }
		 }finally{
			 lock.unlock();
		 }
	
		}

	}  
    /**
     * closes the current stream and creates a new file.
     * @throws Exception
     */
	private void createNewFile() throws Exception {
		
		   closeCurrentStream();
		   File newFile=new File(location + writing_file);
		   // Opened in append mode: when the rename failed the old file is still there, and its
		   // records stay.
		   fout= new FileOutputStream(newFile, true);
		   current_file=newFile;
	}
	
	/**
	 * renames the file and store it.
	 */
	private void renameCurrentFile() {

		current_file.renameTo(new File(location+ fileName + System.currentTimeMillis()));
		
	}
	
	/**
	 * checks the file size reach the threshold value.
	 * @return true if the file size reach the threshold value else return false.
	 */
	private boolean isFileCrossedThresholdSize()  {
          // The threshold is in megabytes: 10 gives 10485760 bytes. A threshold of 0 rotates
          // before every write.
          return (current_file.length() >= thresholdFileSizeInMB *mega_byte );
	}

	/**
	 * Closes the stream used to write into the file.
	 */
	private void closeCurrentStream() {

		if(fout != null){
		try{
			fout.close();
		}catch(Exception exc){
			logger.log(Level.INFO, "Exception while closing current file stream", exc);
		}
		 
		}
	}

	
}
