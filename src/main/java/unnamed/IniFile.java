package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds one INI-style text in memory, indexes lines that start with '[', and reads or edits
 * key=value lines in place.
 */
public class IniFile {

	// Файл и его состояние
	public String fileName;
	// Всегда пересчитывай его вместе (изменение в content - и тут же length)
	// Если не хочешь пересчитывать, пиши content.length()
	private int length;
	/**
	 * The cached length must equal content.length() after every edit, since all scans stop at
	 * length rather than at the buffer's end.
	 */
	private StringBuffer content = new StringBuffer("");

	// Секции - списком
	private int sectionCount;
	private int[] sectionOffsets;

	public IniFile() {
		sectionCount = 0;
		sectionOffsets = null;
		length = 0;
	}

	public IniFile(String fileName) {
		sectionCount = 0;
		sectionOffsets = null;
		length = 0;

		loadResource(fileName);
	}

	// Просто загружает файл, заменяя старый
	// Имя - имя ресурса в папке /ini/
	public boolean loadResource(String name) {
		// Записываем имя файла и читаем его размер
		fileName = name;
		// The old text is dropped before the name is checked, so a null name leaves content empty.
		content.delete(0, content.length());

		if (fileName != null) {
			// The resource is read once just to count its bytes, so it is opened twice in all.
			int fileSize = countBytes("/ini/" + name);

			InputStream is = null;
			DataInputStream dis = null;
			try {
				// Грузим из ресурсов по имени
				is = getClass().getResourceAsStream("/ini/" + name);
				dis = new DataInputStream(is);
				// Читаем и декодируем содержимое
				byte[] block = new byte[fileSize];
				dis.readFully(block);
				content.append(ArrayUtil.decodeUtf16(block));
				// Сохраняем в содержимое, сразу индексируем секции
				length = content.length();
				indexSections();
				return true;
			} catch (Exception e) {
				// При ошибке содержимое - один символ '0'
				System.out.println(e);
				length = 1;
				// This appends the character '0'. The text then has no '[' lines, so every later
				// section lookup returns -1.
				content.append(0);
				indexSections();
			} finally {
				try {
					if (dis != null) {
						dis.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
				}
			}
			return false;
		}
		return false;
	}

	// Загрузка из бд
	public boolean loadRecord(String recordStoreName, String name) {
		// Записываем имя файла
		fileName = name;
		// Each record holds a UTF name, an int byte count, then that many bytes. The first record
		// whose name matches is used.
		clear();

		if (fileName != null) {
			RecordStore rs = RecordStoreUtil.openRecordStore(recordStoreName);
			if (rs != null) {
				content.delete(0, content.length());

				try {
					RecordEnumeration re = null;
					byte[] block = null;
					ByteArrayInputStream bais = null;
					DataInputStream dis = null;

					re = rs.enumerateRecords(null, null, false);
					while (re.hasNextElement()) {
						// Читаем запись в блок
						block = rs.getRecord(re.nextRecordId());
						bais = null;
						dis = null;
						// Запись: имя, длина, само содержимое
						bais = new ByteArrayInputStream(block);
						dis = new DataInputStream(bais);

						if (dis.readUTF().equals(name)) {
							byte[] buffer = new byte[dis.readInt()];

							try {
								dis.readFully(buffer);
								content.append(ArrayUtil.decodeUtf16(buffer));

								// Сохраняем
								length = content.length();
								indexSections();

								bais.close();
								dis.close();
								// This is the only path that returns true. A store with no
								// matching record returns false and leaves content empty.
								return true;

							} catch (Exception e) {

								System.out.println(e.toString());
								// При ошибке содержимое - один символ '0'
								length = 1;
								content.append(0);
								indexSections();

								bais.close();
								dis.close();
								return false;
							}
						}
					}
					if (bais != null) {
						bais.close();
					}
					if (dis != null) {
						dis.close();
					}
				} catch (Exception e) {
					System.out.println(e.toString());
				} finally {
					try {
						rs.closeRecordStore();
					} catch (Exception e) {
						System.out.println(e.toString());
					}
				}
			}
		}
		return false;
	}

	// Находит начала секций
	private void indexSections() {
		// Both passes must use the same test, or the second pass would write past the array or
		// leave slots at 0. Each stored offset points just after the '['. For example,
		// "[a]\r\nk=1" gives offset 1.
		int i;

		// Считаем секции
		sectionCount = 0;
		for (i = 0; i < length; ++i) {
			if (content.charAt(i) == '[' && (i == 0 || i > 0 && content.charAt(i - 1) == '\n')) {
				++sectionCount;
			}
		}

		// Сам индекс обнуляется
		sectionOffsets = null;
		if (sectionCount > 0) {
			sectionOffsets = new int[sectionCount];
		}

		// Проставляем в индекс эти секции
		int m = 0;
		for (i = 0; i < length; ++i) {

			if (content.charAt(i) == '[' && (i > 0 && content.charAt(i - 1) == '\n' || i == 0)) {
				sectionOffsets[m] = i + 1;
				++m;
			}
		}
	}

	// Поиск секции - возвращает смещение
	private int findSection(String sectionString) {
		// The header name is read up to ']', so a section matches only if its whole bracketed name
		// equals the argument.
		for (int i = 0; i < sectionCount; ++i) {
			if (readValue(sectionOffsets[i]).equals(sectionString)) {
				return sectionOffsets[i];
			}
		}

		// Если такой секции нет вообще
		// То возвращаем -1
		int result = -1;
		return result;
	}

	// Поиск ключа в секции - возвращает позицию первого символа значения
	private int findKey(int offset, String key) {
		// The search starts on the line after the given offset and ends at the next section header.
		String newKey = "";

		int i = offset;
		int it = 1;
		while (it != 0) {
			// A -1 from nextLineStart means no '\n' remains, which ends the search.
			i = nextLineStart(i);
			// Когда строки кончились
			if (i == -1 || i < length && content.charAt(i) == '[') {
				return -1;
			}

			newKey = readKey(i);
			i = skipKeyEnd(i);

			// Если совпало с посланным ключом
			if (key.equals(newKey)) {
				// ТОГДА возвращаем его позицию
				// ТО есть первый символ в значении
				// ПОСЛЕ "=" или ";"
				return i;
			}

			// Чтобы цикл не поехал за разметку
			if (i >= length) {
				it = 0;
			}
		}

		return -1;
	}

	// Читает значение до ';', '\r', '\t' или ']'
	private String readValue(int offset) {
		// Reading stops at ';', '\r', '\t', ']' or the end of the text, but not at '=' or '\n'.
		// For a header offset this yields the section name.
		String newValue = "";
		int i = offset;

		nextLineStart(offset);

		// И по символу ищем
		for (int n = 0; n < length - offset; ++n) {
			if (content.charAt(i) == ';' || content.charAt(i) == '\r' || content.charAt(i) == '\t' || content.charAt(i) == ']') {
				return newValue;
			}
			newValue += content.charAt(i);
			++i;
		}
		return newValue;
	}

	// Находит начало следующей строки, пропуская ее
	private int nextLineStart(int offset) {
		// The result is -1 when no '\n' follows offset, so the last line of the text is never
		// returned as a next line.
		for (int i = offset; i < length; ++i) {
			if (content.charAt(i) == '\n') {
				return i + 1;
			}
		}
		return -1;
	}

	// Читает ключ
	private String readKey(int offset) {
		String newKey = "";
		int i = offset;

		for (; i < length; ++i) {

			// Конец строки
			if (content.charAt(i) == '\r') {
				return newKey;
			}

			// Признак конца ключа
			if (content.charAt(i) == '=' || content.charAt(i) == ';') {
				return newKey;
			}

			newKey += content.charAt(i);
		}
		return newKey;
	}

	// Находит конец ключа, пропуская его
	private int skipKeyEnd(int offset) {
		int i = offset;

		for (; i < length; ++i) {
			if (content.charAt(i) == '\r') {
				// если строка не дошла до конца
				return i + 1;
			}
			if (content.charAt(i) == '=' || content.charAt(i) == ';') {
				// если это '=' или ';'
				return i + 1;
			}
		}
		// If the line has no '=', ';' or '\r' before the end, the line start itself is returned.
		return offset;
	}

	// Чтение значения
	public String getString(String sectionString, String key) {
		int i = findSection(sectionString);
		if (i == -1) {
			System.out.println("Can't find " + sectionString + " in file '" + fileName + "'!");
			return "";
		}
		i = findKey(i, key);
		if (i == -1) {
			System.out.println("Can't find" + key + "in file '" + fileName + "'!");
			return "";
		}

		return readValue(i);
	}

	// Чтение строки по номеру строки в секции
	public String getStringAt(String sectionString, int n) {
		// n counts lines after the header from 0, and every line counts, not only key lines. A
		// line with no '=' before '\r' gives "".
		int i = findSection(sectionString);
		if (i == -1) {
			System.out.println("Can't find" + sectionString + "in file '" + fileName + "'!");
			return "";
		}

		i = nextLineStart(i);
		for (int a = 0; a < n; a++) {
			if (i >= 0 && i < length) {
				i = nextLineStart(i);
			}
		}
		while (i >= 0 && i < length) {

			if (content.charAt(i) == '=') {
				return readValue(i + 1);
			} else if (content.charAt(i) == '\r') {
				return "";
			}
			i++;
		}
		return "";
	}

	/**
	 * A missing section or key gives -1, the same as a stored -1. A non-numeric value makes
	 * Integer.parseInt throw NumberFormatException to the caller.
	 */
	public int getInt(String sectionString, String key) {
		int i = findSection(sectionString);
		if (i == -1) {
			System.out.println("Can't find" + sectionString + "in file '" + fileName + "'!");
			return -1;
		}
		i = findKey(i, key);
		if (i == -1) {
			System.out.println("Can't find" + key + "in file '" + fileName + "'!");
			return -1;
		}

		String newKey = readValue(i);

		// Преобразование
		int s = Integer.parseInt(newKey);
		return s;
	}

	// Чтение числа по номеру строки в секции
	public int getIntAt(String sectionString, int n) {
		int i = findSection(sectionString);
		if (i == -1) {
			System.out.println("Can't find" + sectionString + "in file '" + fileName + "'!");

			return -1;
		}

		i = nextLineStart(i);
		for (int a = 0; a < n; a++) {
			if (i >= 0 && i < length) {
				i = nextLineStart(i);
			}
		}
		while (i >= 0 && i < length) {

			if (content.charAt(i) == '=') {
				String newKey = readValue(i + 1);

				// Преобразование
				int s = Integer.parseInt(newKey);
				return s;
			} else if (content.charAt(i) == '\r') {
				return -1;
			}
			i++;
		}
		return -1;
	}

	// Читает ключ под конкретным номером
	public String getKeyAt(String sectionString, int n) {
		// Unlike getStringAt, a missing section gives null rather than "".
		int i = findSection(sectionString);
		if (i == -1) {
			System.out.println("Can't find" + sectionString + "in file '" + fileName + "'!");
			return null;
		}
		i = nextLineStart(i);
		for (int a = 0; a < n; a++) {
			if (i >= 0 && i < length) {
				i = nextLineStart(i);
			}
		}
		// Past the last line there is no key, as at the end of the text.
		return i < 0 ? "" : readKey(i);
	}

	// Функции записи
	public boolean setString(String section, String key, String value) {
		// A new section goes at the end of the text, and its first key is inserted right after the
		// header line.
		int i = findSection(section);
		if (i == -1) {
			addSection(section);
			insertEntry(findSection(section), key, value);
			return true;
		} else {
			if (findKey(i, key) == -1) {
				insertEntry(i, key, value);
				return true;
			}
			replaceValue(i, key, value.toString());
			return true;
		}
	}

	public boolean setInt(String section, String key, int value) {
		// Переводим число в строку
		StringBuffer v = new StringBuffer("");
		v.append(value);

		int i = findSection(section);
		if (i == -1) {
			addSection(section);
			insertEntry(findSection(section), key, v.toString());
			return true;
		} else {
			if (findKey(i, key) == -1) {
				insertEntry(i, key, v.toString());
				return true;
			}
			replaceValue(i, key, v.toString());
			return true;
		}

	}

	// Приватные функции для работы со строками

	private boolean addSection(String section) {

		StringBuffer string = new StringBuffer("");
		// Если такой секции нет, добавляем
		if (findSection(section) == -1) {
			// The leading "\r\n" keeps the new '[' at a line start even when the text does not end
			// with a line break, so indexSections finds it.
			string.append("\r\n[" + section + "]\r\n");
			content.append(string.toString());
			length = content.length();
			indexSections();
			return true;
		} else {
			return false;
		}

	}

	/**
	 * The entry goes on the line after the one at i, so new keys come first in their section.
	 * Section offsets are rebuilt, since later sections move.
	 */
	private boolean insertEntry(int i, String key, String v) {
		StringBuffer string = new StringBuffer();
		string.append(key + "=" + v + "\r\n");

		i = nextLineStart(i);

		content.insert(i, string.toString());
		length = content.length();
		indexSections();
		string = null;
		return true;
	}

	// Слепая замена значения
	private boolean replaceValue(int i, String key, String value) {

		// Убираем значение
		i = findKey(i, key);
		// Only the characters readValue covers are replaced, so a trailing ';...' or '\r' stays.
		// For example, "k=10;x" set to 7 becomes "k=7;x".
		int strMeasure = readValue(i).length();

		key = null;
		length = content.length();
		content.delete(i, i + strMeasure);
		length = content.length();

		// И добавляем новое
		content.insert(i, value);
		length = content.length();
		indexSections();
		return true;
	}

	// Считает строки секции до пустой строки, пробела, комментария или конца файла
	public int countValues(String section) {
		// Устанавливаемся к нужной секции
		int next = findSection(section);
		// A missing section has no values.
		if (next == -1) {
			return 0;
		}
		next = nextLineStart(next);
		int counter = 0;

		// Counting stops at the first line that starts with '\r', '\n', space, tab or '/'.
		while (content.charAt(next) != '\r' && content.charAt(next) != -3 && content.charAt(next) != -1 && content.charAt(next) != ' ' && content.charAt(next) != '/' && content.charAt(next) != '\t' && content.charAt(next) != '\n') {
			counter++;
			next = nextLineStart(next);
			// Дошли до конца файла
			if (next >= length) {
				return counter;
			}
		}

		return counter;
	}

	private int countBytes(String fileName) {
		InputStream is = null;
		int fileSize = 0;
		DataInputStream dis = null;

		try {
			// Грузим из ресурсов по имени
			is = this.getClass().getResourceAsStream(fileName);
			dis = new DataInputStream(is);

			// Узнаём, сколько нужно байт
			while (dis.read() != -1) {
				fileSize++;
			}
		} catch (Exception e) {

		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
		return fileSize;
	}

	/**
	 * The stored name is fileName, while recordName is passed to RecordStoreUtil separately.
	 */
	public void saveRecord(String recordStoreName, String recordName) {
		RecordStoreUtil.saveRecord(recordStoreName, recordName, RecordStoreUtil.encodeRecord(fileName, ArrayUtil.encodeUtf16(this.content.toString())));
	}

	public void clear() {
		length = 0;
		sectionCount = 0;
		sectionOffsets = null;
		content.delete(0, content.length());
	}
}
