package unnamed;

import java.util.Vector;

/// <summary> Специальный тип контейнера, который содержит текст типа
///  "текст1, текст2, текст3" и может работать с ним как со списком строк.
/// Нечисловой элемент при чтении числом даёт 0</summary>
public class DelimitedList extends Vector {
	// ## Конструкторы ##
	public DelimitedList() {
		// Ничего не делаем
	}

	/// <summary> Разбиваем строку в контейнер, используя в качестве разделителя
	// любой символ (например ; или #)</summary>
	public DelimitedList(String str, char separator) {
		// n separators give n+1 items, including empty ones. For example, "a;;b" gives "a", "",
		// "b", and "" gives one empty item.
		StringBuffer itemStr = new StringBuffer(50);

		// Бегом читать строку, создавать новые строки записи на каждое встретившиеся разделение и сохранять в контейнер
		for (int i = 0; i < str.length(); ++i) {
			char c;
			if ((c = str.charAt(i)) != separator) {
				itemStr.append(c);
			} else {
				addElement(itemStr.toString());
				itemStr = new StringBuffer(50);
			}
		}
		// Добавляет последнюю строку (дальше уже нет)
		addElement(itemStr.toString());
	}
	
		public String getString(int i)
		{
			return (String)elementAt(i);
		}
		
		public int getInt(int i)
		{
			// Any exception, whether a non-numeric item or an index out of range, makes this
			// return 0.
			int result = 0;
			try
			{
				String theString = getString(i);
				result =  Integer.parseInt(theString);
			}
			catch(Exception e)
			{
			}

			return result;
		}
};
