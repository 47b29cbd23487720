/*
 * Persists one int score as a four-byte big-endian file named score.db in the score folder, and
 * reads it back. Saving encodes the int through a DataOutputStream and hands the bytes to
 * StorageTools.saveFileToSd. Loading reads the whole file through StorageTools.readFileForSdpath
 * and decodes its first int. The read path, getSdPath plus "/score.db", is the same file that
 * saveFileToSd writes.
 */
package com.calrinex.sydedor.score;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MusicBi {
	public static boolean saveMusicBi(int score){
		boolean saved = false;
		ByteArrayOutputStream baout=new ByteArrayOutputStream();
		DataOutputStream dins =new DataOutputStream(baout);
		try{
			dins.writeInt(score);
			byte[] scoredata=baout.toByteArray();
			saved = StorageTools.saveFileToSd("score.db", scoredata);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				baout.close();
				dins.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return saved;
	}
	public static int getMusicBi(){
		int score = 0;
		ByteArrayInputStream bain=null;
		DataInputStream dins =null;
		String sdpath=StorageTools.getSdPath();
		byte[] scoredata=StorageTools.readFileForSdpath(sdpath+"/score.db");
		try {
			if(scoredata!=null){
				bain=new ByteArrayInputStream(scoredata);
				dins =new DataInputStream(bain);
			}
			// With no file, dins is still null here and the call throws, as it also does for a
			// file shorter than four bytes; the catch keeps score at 0, so either case reads as 0.
			score=dins.readInt();
			P.debug("score","score="+score);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		finally{
			try {
				bain.close();
				dins.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return score;
	}
}
