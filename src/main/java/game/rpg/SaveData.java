/*
 * Keeps settings and player progress in one record-store record: save writes the fields in a fixed
 * order into a byte buffer, booleans as one byte and ints as four little-endian bytes, then
 * replaces the whole store with that buffer. load reads the fields back in the same order from
 * record 1; when the store cannot be opened, defaults are set and saved instead. The constructor
 * deletes the store if load throws.
 */
package game.rpg;

import javax.microedition.rms.RecordStore;

// 存档类: 保存音乐/音效开关、教程标识以及主角属性等数据。
public final class SaveData {
	boolean musicOn = true;
	boolean soundOn = false;
	boolean tutorialDone;// 教程标识
	public int level;
	int maxHp;
	int attack;
	int defense;
	int speed;
	int skillA;
	int skillB;
	// 物品
	int itemCount;
	public int experience;
	// 难度等级
	int difficulty;
	// 当前关卡
	public int lastStage;
	// 最大能量
	int maxEnergy;
	// 地图画面
	int screen;
	private byte[] buffer;
	private int position;
	private RecordStore store;

	public SaveData(Game game) {
		lastStage = 0;
		buffer = new byte[4096];
		try {
			// 载入存档
			load();
		} catch (Exception e) {
			// load throws, for example, when a record is shorter than the fields read; fields
			// already read keep their values.
			SaveData.deleteSaveStore();
		}
	}

	// 删除存档数据
	private static void deleteSaveStore() {
		try {
			RecordStore.deleteRecordStore("MET_NURT_RMS1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("RMS deleted successfully!");
	}

	// 读取存档
	public final void load() {
		// The read order must match save exactly; a field added to only one side shifts every
		// later value.
		if (openStore()) {
			musicOn = readBoolean();
			soundOn = readBoolean();
			tutorialDone = readBoolean();
			difficulty = readInt();
			lastStage = readInt();
			experience = readInt();
			maxEnergy = readInt();
			level = readInt();
			maxHp = readInt();
			attack = readInt();
			defense = readInt();
			speed = readInt();
			skillA = readInt();
			skillB = readInt();
			itemCount = readInt();
		}
	}

	// 读取布尔值
	private boolean readBoolean() {
		if (readByte() == 1) {
			return true;
		}
		return false;
	}

	// 读取byte
	private byte readByte() {
		return buffer[position++];
	}

	// 读取int(低字节在前)
	private int readInt() {
		// Each shifted byte is masked so sign extension cannot leak into higher bits: bytes 44, 1,
		// 0, 0 give 44 + 256 = 300.
		int byte0 = readByte() & 255;
		int byte1 = (readByte() << 8) & 65280;
		int byte2 = (readByte() << 16) & 16711680;
		return (readByte() << 24) & -16777216 | byte1 | byte2 | byte0;
	}

	// 载入数据
	private boolean openStore() {
		try {
			// 打开存档.
			store = RecordStore.openRecordStore("MET_NURT_RMS1", false);
			buffer = store.getRecord(1);
			store.closeRecordStore();
			store = null;
			position = 0;
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeException) {
				}
				store = null;
			}
			resetDefaults();
			save();
			position = 0;
			return false;
		}
	}

	// 重置默认值
	public final void resetDefaults() {
		// musicOn and soundOn are left as they are.
		tutorialDone = false;
		difficulty = 1;
		lastStage = 0;
		maxEnergy = 24;
		experience = 1500;
		level = 7;
		maxHp = 10;
		attack = 10;
		defense = 0;
		speed = 1;
		skillA = 2;
		skillB = 2;
		itemCount = 0;
	}

	// 写入布尔数据
	private void writeBoolean(boolean value) {
		writeByte((byte) (value ? 1 : 0));
	}

	// 写入byte
	private void writeByte(byte b) {
		buffer[position] = b;
		position++;
	}

	// 保存数据
	public final void save() {
		position = 0;
		writeBoolean(musicOn);
		writeBoolean(soundOn);
		writeBoolean(tutorialDone);
		writeInt(difficulty);
		writeInt(lastStage);
		writeInt(experience);
		writeInt(maxEnergy);
		writeInt(level);
		writeInt(maxHp);
		writeInt(attack);
		writeInt(defense);
		writeInt(speed);
		writeInt(skillA);
		writeInt(skillB);
		writeInt(itemCount);
		rewriteStore();
	}

	// 写入int
	private void writeInt(int value) {
		// Mirrors readInt: 300 is written as 44, 1, 0, 0.
		writeByte((byte) (value & 255));
		writeByte((byte) ((value & 65280) >> 8));
		writeByte((byte) ((value & 16711680) >> 16));
		writeByte((byte) ((value & -16777216) >> 24));
	}

	// 重写数据
	private void rewriteStore() {
		try {
			// Deleting first means the new store's first record gets ID 1, the one openStore
			// reads; failures are only printed.
			RecordStore.deleteRecordStore("MET_NURT_RMS1");
		} catch (Exception exception) {
			System.out.println("DELETE2: " + exception);
		}
		try {
			store = RecordStore.openRecordStore("MET_NURT_RMS1", true);
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
			store = null;
		} catch (Exception exception2) {
			System.out.println("SAVE: " + exception2);
		}
	}
}
