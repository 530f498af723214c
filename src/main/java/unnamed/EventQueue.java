package unnamed;

/**
 * Ring buffer of parallel arrays. head is the next event to run, tail the next free slot, and head
 * == tail means empty.
 */
public class EventQueue {
	// Циклическая очередь событий на 50 элементов
	private boolean busy;
	private int head;
	private int tail;
	/**
	 * push never checks for fullness. At most 49 events can wait: a 50th moves tail onto head, and
	 * the queue then reads as empty.
	 */
	private final int capacity = 50;

	private byte[] types = new byte[capacity]; // Типы
	private int[] args1 = new int[capacity]; // 3 аргумента 1-3
	private int[] args2 = new int[capacity];
	private int[] args3 = new int[capacity];
	private String[] strArgs1 = new String[capacity]; // 3 строковых аргумента
	private String[] strArgs2 = new String[capacity];
	private String[] strArgs3 = new String[capacity];

	public EventQueue() {
		reset();
		busy = false;
	}

	private void reset() {
		tail = head = 0;
	}

	public boolean isEmpty() {
		if (head == tail) {
			return true;
		} else {
			return false;
		}
	}

	public void push(byte type, int arg1, int arg2, int arg3, String s1, String s2, String s3) {

		types[tail] = type;
		this.args1[tail] = arg1;
		this.args2[tail] = arg2;
		this.args3[tail] = arg3;
		strArgs1[tail] = s1;
		strArgs2[tail] = s2;
		strArgs3[tail] = s3;

		tail++;
		if (tail >= capacity) {
			tail = 0;
		}
	}

	// Удаление события; -1 - текущее
	public void remove(int index) {
		// Если мы не посылаем ID для удаления, удаляем текущее
		if (index == -1) {
			index = head;
		}

		// Защита от попытки удалить событие не в своём диапазоне
		if (index < 0 || index >= capacity) {
			return;
		}

		// An index equal to tail is refused because that slot holds no queued event. The type and
		// int arguments stay in the slot; only the strings are released.
		if (tail == index) {
			return;
		}

		// При удалении обнуляем строки и сдвигаем хэд
		strArgs1[index] = null;
		strArgs2[index] = null;
		strArgs3[index] = null;

		head++;
		if (head >= capacity) {
			head = 0;
		}
	}

	/**
	 * Each pass runs the head event and then steps the queue. The loop keeps going only while
	 * Settings.mode is 0, so other modes run one event per call.
	 */
	public void runAll() {
		do {
			if (head == tail) {
				return;
			}
			execute(-1);
			step();
			// Продолжаем, пока режим 0 и очередь не пуста
		} while (Settings.mode == 0 && head != tail);
	}

	// Исполнить событие под ID с контролем циклической очереди
	// Возвращает false, если очередь занята или индекс вне диапазона

	public boolean execute(int index) {
		// While a blocking event (7, 40, 50 with a found NPC, or 70) is running, nothing else
		// executes until step clears busy.
		if (busy) {
			return false;
		}

		// -1 - текущее событие
		if (index == -1) {
			index = head;
		}

		// Защита от попытки прочитать несуществующее событие
		if (index < 0 || index >= capacity) {
			return false;
		}

		switch (this.types[index]) {

		// Вывод диалога
		case 1:
			// Scripts on the stack are resumed from the deepest level outward. The walk moves to
			// the next outer level only while each level returns normally; another break (2)
			// has queued its own resume and stops the walk.
			for (int closeOut = ScriptRunner.stackDepth; closeOut >= 0; --closeOut) {
				if (MainCanvas.scripts.runScript(ScriptRunner.scriptStack[closeOut], "", ScriptRunner.returnPositions[closeOut]) == 2) {
					break;
				}

			}
			break;

		// Изменение переменной
		case 2:
			MainCanvas.scripts.setVariable(strArgs1[index], args1[index]);
			break;

		// Запрос управления грая
		case 3:
			// Returns without doing anything; step simply removes this event.
			return true;

		// Бой
		case 7:
			busy = true;
			MainCanvas.getInstance().startFight(args1[index]);
			break;

		// Загрузка сцены
		case 10:
			MainCanvas.getInstance().loadScene(strArgs1[index], strArgs2[index]);
			break;

		// Загрузка карты
		case 11:
			MainCanvas.getInstance().enterMap(strArgs1[index], args1[index], args2[index]);
			break;

		// Установка точки входа
		case 12:
			MainCanvas.gameMap.addTrigger(args1[index], args2[index], strArgs1[index], (byte) args3[index], strArgs2[index]);
			break;

		// Центрирование карты на координатах
		case 13:
			MainCanvas.gameMap.removeTriggerAt(args1[index], args2[index]);
			break;

		// Вывод диалогового окна
		case 21:
			MainCanvas.getInstance().showDialog(strArgs1[index], strArgs2[index]);
			break;

		// Вывод описания
		case 22:
			MainCanvas.getInstance().showText(strArgs1[index], args1[index], args2[index], args3[index]);
			break;

		// Возврат в главное меню
		case 23:
			ScreenManager.handleCommand("backtotitle");
			break;

		// Если это перемещение героя
		case 40:
			MainCanvas.getInstance().inputEnabled = false;
			busy = true;
			MainCanvas.getInstance().moveHeroTo(args1[index], args2[index]);
			break;

		// Смена состояния героя
		case 41:
			MainCanvas.gameMap.player.setState((byte) args1[index]);
			break;

		// Телепортирование грая
		case 42:
			// The clamped coordinates are written back into the slot. Negative values become 0.
			if (args1[index] < 0) {
				args1[index] = 0;
			}
			if (args1[index] >= MainCanvas.gameMap.mapCols) {
				args1[index] = MainCanvas.gameMap.mapCols - 1;
			}
			if (args2[index] < 0) {
				args2[index] = 0;
			}
			if (args2[index] >= MainCanvas.gameMap.mapRows) {
				args2[index] = MainCanvas.gameMap.mapRows - 1;
			}

			MainCanvas.gameMap.player.setPosition(Draw.spriteOffsetX(MainCanvas.gameMap.tileWidth, MainCanvas.gameMap.player, args1[index]), Draw.spriteOffsetY(MainCanvas.gameMap.tileHeight, MainCanvas.gameMap.player, args2[index]));
			break;
			
		// Скрытие грая
		case 43: // 0 скрыть, 1 показать
			if (args1[index] == 0) {
				MainCanvas.gameMap.player.setVisible(false);
			} else if (args1[index] == 1) {
				MainCanvas.gameMap.player.setVisible(true);
			}
			break;

		// Если это перемещение нпс
		case 50:
			// Находим его по имени
			int npcMoveIndex = MainCanvas.gameMap.indexOfNpc(strArgs1[index]);
			if (npcMoveIndex != -1) {
				MainCanvas.getInstance().moveNpcTo(npcMoveIndex, args1[index], args2[index]);
				// Once the move has started, the slot's first argument holds the layer index
				// instead of the target column.
				args1[index] = npcMoveIndex;
				MainCanvas.getInstance().inputEnabled = false;
				busy = true;
			}
			break;

		// Изменение тайла
		case 51:
			MainCanvas.gameMap.spawnNpc(strArgs1[index], strArgs2[index], args1[index], args2[index]);
			break;
			
		// Удаление нпс
		case 52:
			int npcDeleteIndex = MainCanvas.gameMap.indexOfNpc(strArgs1[index]);
			if (npcDeleteIndex != -1) {
				MainCanvas.getInstance().removeNpc(npcDeleteIndex);
			}
			break;

		case 53: // видимость слоя: 0 скрыть, 1 показать
			int layerVIndex = MainCanvas.gameMap.indexOfNpc(strArgs1[index]);
			if (layerVIndex != -1) {
				if (args1[index] == 0) {
					MainCanvas.gameMap.npcs[layerVIndex].setVisible(false);
				} else if (args1[index] == 1) {
					MainCanvas.gameMap.npcs[layerVIndex].setVisible(true);
				}
			}
			break;

		case 54: // установка текста слою
			int layerTIndex = MainCanvas.gameMap.indexOfNpc(strArgs1[index]);
			if (layerTIndex != -1) {
				MainCanvas.gameMap.npcs[layerTIndex].script = strArgs2[index];
			}
			break;

		case 55: // позиция слоя на карте: слой, x, y
			int layerWIndex = MainCanvas.gameMap.indexOfNpc(strArgs1[index]);

			// The layer's bottom edge is aligned with the bottom of the tile. With a tileHeight of
			// 16, a layer height of 32 and row 5, y = 80 - 16 = 64.
			if (layerWIndex != -1) {
				if (args1[index] < 0) {
					args1[index] = 0;
				}
				if (args1[index] >= MainCanvas.gameMap.mapCols) {
					args1[index] = MainCanvas.gameMap.mapCols - 1;
				}
				if (args2[index] < 0) {
					args2[index] = 0;
				}
				if (args2[index] >= MainCanvas.gameMap.mapRows) {
					args2[index] = MainCanvas.gameMap.mapRows - 1;
				}

				MainCanvas.gameMap.npcs[layerWIndex].setPosition(args1[index] * MainCanvas.gameMap.tileWidth, args2[index] * MainCanvas.gameMap.tileHeight - (MainCanvas.gameMap.npcs[layerWIndex].getHeight() - MainCanvas.gameMap.tileHeight));
			}
			break;
			
		// Изменение кадра спрайта по направлению
		case 56:

			// Находим слой и задаём ему кадр
			int spriteLayerIndex = MainCanvas.gameMap.indexOfNpc(strArgs1[index]);
			if (spriteLayerIndex != -1) {
				// Directions 1 to 4 map to frames 3, 0, 9 and 6. Any other value leaves the frame
				// unchanged.
				switch (args1[index]) {
				case 1:
					MainCanvas.gameMap.npcs[spriteLayerIndex].setFrame(3);
					break;
				case 2:
					MainCanvas.gameMap.npcs[spriteLayerIndex].setFrame(0);
					break;
				case 3:
					MainCanvas.gameMap.npcs[spriteLayerIndex].setFrame(9);
					break;
				case 4:
					MainCanvas.gameMap.npcs[spriteLayerIndex].setFrame(6);
					break;
				}
			}
			break;

		case 57: // Трансформация слоя и, при заданных координатах, его позиция
			int layerTransIndex = MainCanvas.gameMap.indexOfNpc(strArgs1[index]);
			if (layerTransIndex != -1) {
				MainCanvas.gameMap.npcs[layerTransIndex].updateTransform(args1[index]);
			}
			// A -1 in either coordinate means only the transform is applied.
			if (layerTransIndex != -1 && args2[index] != -1 && args3[index] != -1) {

				MainCanvas.gameMap.npcs[layerTransIndex].setPosition(args2[index], args3[index]);
			}
			break;

		case 60: // Повышаем уровень героя
			MainCanvas.gameMap.player.level += args1[index];
			break;

		case 61: // Сравниваем уровень героя с порогом, результат в $result
			if (MainCanvas.gameMap.player.level >= args1[index]) {
				MainCanvas.scripts.setVariable("$result", 1);
			} else {
				MainCanvas.scripts.setVariable("$result", 0);
			}
			break;

		case 62: // Добавляем предмет инвентарю кол-во раз
			// A count of zero or less adds nothing.
			for (int d = 0; d < args2[index]; d++) {
				MainCanvas.gameMap.player.inventory.addItem(args1[index]);
			}
			break;

		case 63: // Проверяем предмет
			if (0 < args2[index] && MainCanvas.gameMap.player.inventory.getCount(args1[index]) > 0) {
				// Результат проверки не используется
				// args1[index] - id, args2[index] - кол-во

			}
			break;

		case 64: // Убираем предмет, результат в $result
			// $result is 1 when an item was removed, else 0.
			int checkResult = MainCanvas.gameMap.player.inventory.removeItem(args1[index]) ? 1 : 0;

			if (checkResult == 0) {
				MainCanvas.scripts.setVariable("$result", 0);
			} else {
				MainCanvas.scripts.setVariable("$result", checkResult);
			}
			break;

		case 65: // Отнимаем от уровня значение
			if (MainCanvas.gameMap.player.level >= args1[index]) {
				MainCanvas.gameMap.player.level -= args1[index];
			} else {
				// The level never goes below 0.
				MainCanvas.gameMap.player.level = 0;
			}

			break;

		case 66: // Отнимаем от золота значение
			if (MainCanvas.gameMap.player.money >= args1[index]) {
				MainCanvas.gameMap.player.money -= args1[index];
			} else {
				// When gold is less than the amount, gold is set to 1 rather than going negative.
				MainCanvas.gameMap.player.money = 1;
			}
			break;

		// Вход в лавку
		case 70:
			busy = true;
			MainCanvas.getInstance().enterShop(args1[index]);
			break;

		// Unknown types do nothing, and execute still reports true.
		default:

			break;
		}
		return true;
	}

	// Шаг очереди
	// Одно событие из очереди, не всю очередь
	public boolean step() {
		// Blocking events stay at head until Settings.mode is 1. Only then are input and the busy
		// flag released and the event removed. An NPC walk whose NPC was not found goes at once.
		switch (types[head]) {

		case 7: // Бой
			// Снимаем блокировку и удаляем событие только в режиме 1
			if (Settings.mode == 1) {
				MainCanvas.getInstance().inputEnabled = true;
				busy = false;
				remove(-1);
			}
			break;

		case 40: // Если это перемещение грая
			if (Settings.mode == 1) {
				MainCanvas.getInstance().inputEnabled = true;
				busy = false;

				remove(-1);
			}
			break;

		case 50: // Если это перемещение нпс
			if (Settings.mode == 1) {
				MainCanvas.getInstance().inputEnabled = true;
				busy = false;
				remove(-1);
			} else if (!busy) {
				// No NPC of that name was found, so no walk is waited for.
				remove(-1);
			}
			break;

		case 70: // Если вход в лавку
			if (Settings.mode == 1) {
				MainCanvas.getInstance().inputEnabled = true;
				busy = false;
				remove(-1);
			}
			break;

		// Любое другое событие просто удаляется
		default:
			// Non-blocking events are removed as soon as they have executed.
			remove(-1);
			break;
		}
		return true;
	}
}
