/*
 * Produces an encrypted copy of a file for the cache directory. makeEncryptFile builds the header
 * from a fresh random per-file key: KeyManager supplies a checksum of that key with 32 random
 * bytes and a copy of the key encrypted under the master key given to the constructor. It then
 * streams the plain file through a DataCipher built on the same key, in chunks of up to 1 MiB.
 */
package com.miterio.guardkeyapp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;

/**
 * Writes an encrypted copy of plainFile to the cache directory with a ".GKCFS" suffix. The layout
 * is a leading 0x01 byte, a header padded to 256 bytes, then the body encrypted under a random
 * per-file key. Returns null on any failure, after closing the files and deleting the partial copy.
 */
public class FileEncrypt {
	/**
	 * Key that encrypts each per-file key; stored as given and used by every makeEncryptFile call.
	 */
	private byte[] masterKey;
	
	public FileEncrypt(byte[] masterKey)
	{
		this.masterKey = masterKey;
	}
	
	public File makeEncryptFile(File plainFile)
	{
		int dataUsed = 0;
		File encryptFile = null;
		BufferedOutputStream bos = null;
		BufferedInputStream bfis = null;
		
		try
		{
			encryptFile = new File(Definitions.DECRYPTION_APP_CACHE_DIR + "/" + plainFile.getName() + ".GKCFS");
			FileOutputStream fos = new FileOutputStream(encryptFile);
			
			bos = new BufferedOutputStream(fos);
			// The marker byte is not counted in dataUsed, so the padding fills out the 256 bytes
			// that follow it.
			bos.write(0x01);
			
			byte[] identify = new byte[16];
			for ( int i=0 ; i<identify.length ;i++)
				identify[i]=0;
			// The 13-byte marker string fills the start of the 16-byte field, and the last three
			// bytes stay zero.
			System.arraycopy("CG_GUARDKEY_4".getBytes(), 0, identify, 0, "CG_GUARDKEY_4".length());
			bos.write(identify);
			dataUsed += identify.length;
			
			
			bos.write(Definitions.HEADER_VERSION);
			dataUsed += Definitions.HEADER_VERSION.length;
			
			
			Random random = new SecureRandom();
			byte[] randomData = new byte[32];
			random.nextBytes(randomData);
			bos.write(randomData);		
			dataUsed += randomData.length;
			
			KeyManager kManager = new KeyManager();

			
			byte[] fileKey = new byte[32];
			// A new key for each file, drawn from the same SecureRandom; it reaches the output
			// only through its checksum and its masterKey-encrypted copy.
			random.nextBytes(fileKey);
			
			byte[] checkSum = kManager.getCheckSum(fileKey, randomData);
			bos.write(checkSum);
			dataUsed += checkSum.length;
			
			byte[] encFileKey = kManager.processSessionKey(Cipher.ENCRYPT_MODE, masterKey, fileKey);
			bos.write(encFileKey);
			dataUsed += encFileKey.length;
			
			
			//padding 
			byte[] emptyData = new byte[256-dataUsed];
			// If the header fields exceed 256 bytes the array size is negative; the exception is
			// caught below and null is returned.
			bos.write(emptyData);
			
			FileInputStream fis =  new FileInputStream(plainFile);
			bfis = new BufferedInputStream(fis);
			int remainingSize= bfis.available();
			// Full chunks reuse this 1 MiB buffer, and the last partial chunk gets an exact-size
			// array so no bytes from the previous chunk are encrypted; 2.5 MiB gives two
			// 1048576-byte chunks, then one of 524288.
			byte[] dataBuffer = new byte[1048576];
			DataCipher dataCipher = new DataCipher(fileKey);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ( remainingSize > 0 )
			{
				if ( remainingSize > 1048576) {
					remainingSize -= 1048576;
				} else {
					dataBuffer = new byte[remainingSize];
					remainingSize = 0;
				}
				bfis.read(dataBuffer);
				
				// The scratch stream starts empty for every chunk handed to aesCtrOper.
				baos.reset();
				
				byte[] encryptedData = dataCipher.aesCtrOper(Cipher.ENCRYPT_MODE, dataBuffer, baos);
				bos.write(encryptedData);	
			}
			
			// Closing flushes the buffered output before the file is returned; the finally block
			// closes both streams again.
			bfis.close();
			bos.close();
			
			return encryptFile;
		}
		
		catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bfis != null)
					bfis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		// A failure leaves no partial file behind.
		if (encryptFile != null)
			encryptFile.delete();
		return null;
	}
}
