/*
 * Robolectric tests for StorageTools and MusicBi. With a mounted card, files in the game folder
 * are saved, read, sized and deleted, and the folder can be emptied; without a card, or with under
 * a megabyte free, nothing is written and the saved score reads as 0. The first-run and
 * delete-folder preferences start true and keep what is set.
 */
package com.calrinex.sydedor.score;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageToolsTest {

	@Test
	public void filesInTheGameFolderAreSavedReadMeasuredAndDeleted() {
		WapsScoreActivityTest.mountSdCard();
		assertTrue(StorageTools.getHaveSd());
		// mountSdCard registers 1000 available blocks, and the expected 4,096,000 bytes implies
		// 4096 bytes per block.
		assertEquals(1000L * 4096, StorageTools.readSDCard_space());

		byte[] data = "level=3".getBytes();
		assertTrue(StorageTools.saveFileToSd("save.txt", data));
		assertTrue(StorageTools.saveFileToSd("other.txt", data));
		assertTrue(StorageTools.getFileExists("save.txt"));
		assertEquals(data.length, StorageTools.getFileLenght("save.txt"));
		assertArrayEquals(data, StorageTools.readFileForSdpath(StorageTools.getSdPath() + "/save.txt"));

		StorageTools.delFile("save.txt");
		assertFalse(StorageTools.getFileExists("save.txt"));
		assertTrue(StorageTools.getFileExists("other.txt"));
		new File(StorageTools.getSdPath(), "maps").mkdir();
		// Removes the remaining file and the subfolder alike, leaving the folder itself present
		// but empty.
		StorageTools.delDocment();
		assertEquals(0, new File(StorageTools.getSdPath()).list().length);

		// The score round-trips through the card as a plain number.
		MusicBi.saveMusicBi(42);
		assertEquals(42, MusicBi.getMusicBi());
	}

	@Test
	public void nothingIsSavedWithoutACardOrWithUnderOneMegabyteFree() {
		// No mountSdCard here, so Robolectric's default of no mounted card applies.
		assertFalse(StorageTools.getHaveSd());
		assertEquals(-1, StorageTools.readSDCard_space());
		assertFalse(StorageTools.saveFileToSd("score.db", new byte[4]));
		assertEquals(0, MusicBi.getMusicBi());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 200 blocks of 4096 bytes is 819,200 bytes, under one megabyte (1,048,576), so the save
		// is refused even with a mounted card.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 200, 200);
		assertFalse(StorageTools.saveFileToSd("score.db", new byte[4]));
		assertFalse(StorageTools.getFileExists("score.db"));
	}

	@Test
	public void firstRunAndDeleteFolderFlagsStartTrueAndKeepWhatIsSet() {
		Context context = RuntimeEnvironment.getApplication();
		// Both flags read true on a fresh application before anything sets them.
		assertTrue(StorageTools.getFirst(context));
		assertTrue(StorageTools.getDeldocment(context));
		StorageTools.setFirst(context, false);
		StorageTools.setDeldocment(context, false);
		assertFalse(StorageTools.getFirst(context));
		assertFalse(StorageTools.getDeldocment(context));
	}
}
