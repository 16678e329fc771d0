/*
 * Static helpers for a numbered-command protocol. They provide null-to-default unboxing, bit
 * helpers that split and join two-byte values and clear the sign bit, and a global id counter
 * shared through mutable static state. A send gate rejects listed command ids before it consults
 * network readiness and configuration. Lookups turn command ids and error codes into display text,
 * and both fall back to formatted text for unknown values.
 */
package app.job;

public class ProtocolUtils {
    /**
     * Returns the argument object itself when non-null, otherwise boxes the default, so
     * orDefault(null, 5) yields 5 while orDefault(7, 5) yields 7.
     */
    public static Integer orDefault(Integer value, int defaultVal) {
        return value == null ? Integer.valueOf(defaultVal) : value;
    }

    /**
     * Long twin of the Integer overload with the same null rule, e.g. orDefault(null, 0L) gives 0.
     */
    public static Long orDefault(Long value, long defaultVal) {
        return value == null ? Long.valueOf(defaultVal) : value;
    }

    /**
     * Mutable static, shared by every caller in the process.
     */
    public static int protocolVersion = 5;
    /** Subtypes of the server objects: the user's contact list (base 3), the statuses' version (base 5), the news categories (base 3). */
    public static final int GROUP_SUB_STATION = 1;
    public static final int GROUP_SUB_STATUS = 2;
    public static final int NEWS_CAT = 38;
    /**
     * Mutable static like protocolVersion, so any writer changes the value for all readers.
     */
    public static int headerSize = 24;
    /**
     * Seed for nextId; ids are handed out starting one above this value.
     */
    public static int idCounter = 1000;
    // command ids that are never sent
    private static int[] excludedCodes = new int[]{
            -4,
            3,
            10,
            11,
            13,
            17,
            18,
            44,
            50,
            60
    };
    /**
     * Checked by isLoginError; errorMessage gives -2 and 11 the same text.
     */
    private static int[] loginErrorCodes = new int[]{
            -2,
            11
    };

    /**
     * Masks off all but bits 0..7, e.g. 0x1234 gives 0x34 and -1 gives 255.
     */
    public static int lowByte(int val) {
        return val & 255;
    } // to get low byte

    /**
     * Arithmetic shift keeps every bit above the low byte, not just the second byte: 0x1234 gives
     * 0x12, but 0x12345 gives 0x123 and a negative input stays negative.
     */
    public static int getHighByte(int val) {
        return val >> 8;
    } // to shift out the low byte

    /**
     * Tests bit 31 directly, which matches val < 0 for an int, e.g. -1 is true and 0x7FFFFFFF is
     * false.
     */
    public static boolean isNegative(int val) {
        return (val & 0x80000000) == 0x80000000;
    }

    /**
     * XOR only runs when bit 31 is set, so it can only clear the bit, e.g. 0x80000005 becomes 5
     * while a non-negative value comes back unchanged.
     */
    public static int toggleSignFlag(int val) {
        return isNegative(val) ? val ^ 0x80000000 : val;
    } // to clear the highest bit that marks sign

    /**
     * Pre-increment returns the updated counter, so with the initial 1000 the first id is 1001,
     * the next 1002.
     */
    public static int nextId() {
        return ++idCounter;
    }

    /**
     * Signum-style three-way result, e.g. compare(3, 7) is -1, compare(7, 3) is 1 and equal values
     * give 0.
     */
    public static int compare(int first, int second) {
        if (first > second) return 1;
        if (first < second) return -1;
        return 0;
    }

    /**
     * The excluded-id scan runs first, so a listed id such as 10 is refused without querying
     * Network or AppConfig. Otherwise sending needs a ready network and sending not stopped in
     * configuration.
     */
    public static boolean canSend(int id) {
        for (int i = 0; i < excludedCodes.length; i++) {
            if (excludedCodes[i] == id) return false;
        }
        if (!Network.isReady()) return false;
        return !AppConfig.isSendingStopped();
    }

    /**
     * Linear scan over loginErrorCodes; any code not listed, including 0, returns false.
     */
    public static boolean isLoginError(int code) {
        for (int i = 0; i < loginErrorCodes.length; i++) {
            if (loginErrorCodes[i] == code) return true;
        }
        return false;
    }

    /**
     * Inverse of lowByte/getHighByte when b0 lies in 0..255, e.g. combineBytes(0x34, 0x12) =
     * 0x1234 = 4660. A larger b0 spills into the high byte.
     */
    public static int combineBytes(int b0, int b1) { //byte1-highest pos
        return b0 + (b1 << 8);
    }

    /**
     * Known ids map to fixed names. Any other id falls through the switch to the generic form,
     * e.g. 7 becomes "cmd7".
     */
    public static String commandName(int id) {
        switch (id) {
            case 1:
                return "cmdOK";
            case 2:
                return "cmdERR";
            case 3:
                return "cmdEND";
            case 6:
                return "cmdPublicKey";
            case 8:
                return "cmdHSK";
            case 10:
                return "cmdGetInfoT";
            case 11:
                return "cmdGetInfoN";
            case 14:
                return "cmdHTTP";
            case 15:
                return "cmdGetHstrStsT";
            case 16:
                return "cmdGetHstrStsN";
            case 17:
                return "cmdMarkREAD";
            case 18:
                return "cmdMarkUNREAD";
            case 19:
                return "cmdGetInfoTGuid2";
            case 25:
                return "cmdFastOnline";
            case 29:
                return "cmdGetHistoryT";
            case 30:
                return "cmdCIPM";
            case 31:
                return "cmdSIPM";
            case 32:
                return "cmdRIPM";
            case 34:
                return "cmdSubscribePM";
            case 36:
                return "cmdGetHstrN";
            case 38:
                return "cmdGetHstrOneUser";
            case 39:
                return "cmdSearch";
            case 40:
                return "cmdGetCataloge";
            case 41:
                return "cmdGetCataloge2";
            case 49:
                return "cmdSubscribe4";
            case 50:
                return "cmdGetPM4";
            case 59:
                return "cmdGetInfoTGuid3";
            case 60:
                return "cmdGetHistoryLastMessages";
            case 82:
                return "cmdHello";

        }
        // Reached for every id without a case; String.valueOf of a negative id keeps its minus
        // sign, e.g. "cmd-4".
        return "cmd" + String.valueOf(id);
    }

    /**
     * Maps client-side negative codes and server codes to user-facing text. Pairs -1/1 and -2/11
     * share a message, and several codes in the 39..59 range map to an empty string rather than
     * the fallback.
     */
    public static String errorMessage(int code) {
        switch (code) {
            case -40:
                return "Работа уже существует";
            case -19:
                return "Ошибка загрузки вложения";
            case -16:
                return "Кодировка UTF8 не поддерживается";
            case -4:
                return "Отменено пользователем";
            case -3:
                return "Не удалось соединиться с сервером";
            case 0:
                return "все в порядке";
            case -1:
            case 1:
                return "Неизвестная ошибка";
            case 2:
                return "Неизвестная команда";
            case 3:
                return "Нет соответствующих прав";
            case 4:
                return "Нет такого почтового ящика";
            case 5:
                return "Почтовый ящик полон (old)";
            case 6:
                return "Нет такого сообщения (old)";
            case 7:
                return "Неправильный формат команды";
            case 8:
                return "Не поддерживается этим сервером";
            case 9:
                return "Неправильная группа типов";
            case 10:
                return "Недопустимая версия протокола";
            case -2:
            case 11:
                return "Неверный логин или пароль";
            case 12:
                return "Несуществующий id пользователя";
            case 13:
                return "Ошибка в процессе авторизации на сервер";
            case 14:
                return "Нет такого типа";
            case 15:
                return "Неверная административная запись";
            case 16:
                return "Превышено максимальное количество посланных сообщений";
            case 17:
                return "Уже работает клиент с таким id";
            case 18:
                return "Клиент с таким id использует другой IP (old)";
            case 19:
                return "Этот сервер не может принять это сообщение";
            case 20:
                return "Сжатые данные повреждены";
            case 21:
                return "Ошибка при работе с базой данных(внутренняя ошибка сервера)";
            case 22:
                return "Неверный формат команды";
            case 23:
                return "Неверная подпись под документом";
            case 24:
                return "Неверный сертификат";
            case 25:
                return "Неверный RVSID в запросе на издание сертификата";
            case 26:
                return "Неверный алгоритм подписи";
            case 27:
                return "Ошибка при получении публичного ключа менеджера";
            case 28:
                return "Такой публичный ключ уже используется";
            case 29:
                return "Неверный формат публичного ключа";
            case 30:
                return "Ошибка в расширениях в заявке";
            case 31:
                return "Вторая подпись от менеджера из той же группы";
            case 32:
                return "Ошибка в расширениях";
            case 33:
                return "Нельзя восстановить аннулированный сертификат";
            case 34:
                return "Нет подписки на форум";
            case 35:
                return "Пользователь заблокирован";
            case 36:
                return "Ошибка лицензии сервера";
            case 37:
                return "отправка заблокирована";
            case 38:
                return "невозможно восстановить соединение";
            case 39:
                return "";
            case 40:
                return "объект не изменился";
            case 41:
                return "нет такой подписки (C_UNSUBSCRIBE)";
            case 42:
                return "нет такого объекта";
            case 43:
                return "клиент находится в off-line";
            case 44:
                return "клиент вышел в off-line на всех устройствах";
            case 45:
                return "у Вас нет прав выхода в \"Онлайн\"";
            case 46:
                return "";
            case 47:
                return "нет запрашиваемого сообщения";
            case 48:
                return "";
            case 49:
                return "";
            case 50:
                return "Необходимо обновить версию приложения";
            case 51:
                return "";
            case 52:
                return "";
            case 53:
                return "";
            case 54:
                return "";
            case 55:
                return "";
            case 56:
                return "";
            case 57:
                return "";
            case 58:
                return "";
            case 59:
                return "";
            case 60:
                return "Внутренняя ошибка сервера";
            case 61:
                return "Истекло время ожидания";
            case 62:
                return "Внутренняя ошибка сервера, хранение данных";
            case 63:
                return "Внутренняя ошибка сервера, сертификаты и подписи";
        }
        // Only codes with no case reach here, e.g. 99 formats as UnkownSerErr(99); codes with an
        // empty-string case never do.
        return String.format("UnkownSerErr(%d)", Integer.valueOf(code));
    }
}
