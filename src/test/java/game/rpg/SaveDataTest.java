/*
 * Checks that SaveData writes its fields to one record in the record store and reads them back
 * unchanged, and pins down the byte layout of that record. A fresh game already has a record with
 * default values, which a new SaveData reads at once.
 */
package game.rpg;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveDataTest {

	@Test
	public void saveAndLoadRoundTripThroughTheRecordStore() throws Exception {
		Game game = Host.freshGame();
		SaveData data = game.saveData;
		assertEquals(1500, data.experience);
		SaveData firstSave = new SaveData(game);
		assertEquals(1500, firstSave.experience);
		assertTrue(firstSave.musicOn);
		data.musicOn = false;
		data.soundOn = true;
		data.tutorialDone = true;
		data.difficulty = 3;
		data.lastStage = 2;
		data.experience = 70000;
		data.maxEnergy = 24;
		data.level = 12;
		data.maxHp = 10;
		data.attack = 11;
		data.defense = -1;
		data.speed = 1;
		data.skillA = 3;
		data.skillB = 1;
		data.itemCount = 4;
		data.save();

		// The record is read directly from the store, apart from SaveData, so the byte layout is
		// checked on its own.
		RecordStore store = RecordStore.openRecordStore("MET_NURT_RMS1", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// 3 flags, then 12 ints with the low byte first: difficulty at 3, experience at 11,
		// defense at 31, itemCount at 47, 51 bytes in all.
		assertArrayEquals(new byte[] {0, 1, 1, 3, 0, 0, 0}, java.util.Arrays.copyOfRange(record, 0, 7));
		// 70000 is 0x00011170, so its four bytes with the low byte first are 0x70, 0x11, 0x01,
		// 0x00.
		assertArrayEquals(new byte[] {0x70, 0x11, 1, 0}, java.util.Arrays.copyOfRange(record, 11, 15));
		assertArrayEquals(new byte[] {-1, -1, -1, -1}, java.util.Arrays.copyOfRange(record, 31, 35));
		// copyOfRange fills with zeros past the end of the array, so the fifth zero byte holds
		// when the record ends at 51 bytes.
		assertArrayEquals(new byte[] {4, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(record, 47, 52));

		SaveData loaded = new SaveData(game);
		assertFalse(loaded.musicOn);
		assertTrue(loaded.soundOn);
		assertTrue(loaded.tutorialDone);
		assertEquals(3, loaded.difficulty);
		assertEquals(2, loaded.lastStage);
		assertEquals(70000, loaded.experience);
		assertEquals(12, loaded.level);
		assertEquals(11, loaded.attack);
		assertEquals(-1, loaded.defense);
		assertEquals(3, loaded.skillA);
		assertEquals(1, loaded.skillB);
		assertEquals(4, loaded.itemCount);
	}
}
