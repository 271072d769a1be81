/*
 * Maps note item ids to reading-order numbers, volume tomes, translation keys and Russian display
 * text. The illustration index is the hub: number is derived from it, numbers and title build on
 * number, and lines switches on it. The bottled note shares illustration 2 with SECOND, so it gets
 * the same number and text, and opened turns it into SECOND. Volume ids 519 to 521 are handled
 * separately by volume and tome, which are inverses of each other.
 */
package veil.notes;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import veil.items.ItemIds;

public final class NoteCatalog {
    private NoteCatalog() {}

    public static final int PAPER = 339, FIRST = 504, SECOND = 505, THIRD = 515, FOURTH = 516;
    public static final int FIFTH = 517, SIXTH = 518, SECOND_BOTTLE = 506, INTRO = 522, ARRIVAL = 523;

    /**
     * A note counts as story content if it has a reading number, is id 507, or is one of the three
     * volume ids.
     */
    public static boolean story(int id, int index) {
        return number(id) > 0 || id == 507 || volume(id) > 0;
    }

    /**
     * Anything other than 519, 520 or 521 gives 0, which the callers treat as "not a volume".
     */
    public static int volume(int id) {
        return id == 519 ? 1 : id == 520 ? 2 : id == 521 ? 3 : 0;
    }

    public static int tome(int volume) {
        return volume == 1 ? 519 : volume == 2 ? 520 : volume == 3 ? 521 : 0;
    }

    /**
     * Numbers 1 and 2 are the intro and arrival notes. Later numbers are shifted down by two into
     * legacy entries: for example 5 becomes legacyItem(3), which is THIRD (515). Any number
     * outside 1 to 8 yields 0.
     */
    public static int itemForNumber(int number) {
        return number == 1 ? INTRO : number == 2 ? ARRIVAL : legacyItem(number - 2);
    }

    public static int legacyItem(int entry) {
        return entry == 1 ? FIRST : entry == 2 ? SECOND : entry == 3 ? THIRD : entry == 4 ? FOURTH
                : entry == 5 ? FIFTH : entry == 6 ? SIXTH : 0;
    }

    /**
     * Legacy notes take art 1 to 6, and intro and arrival take 7 and 8. SECOND_BOTTLE shares art 2
     * with SECOND, and unknown ids give 0.
     */
    public static int illustration(int id) {
        return id == INTRO ? 7 : id == ARRIVAL ? 8 : id == FIRST ? 1 : id == SECOND || id == SECOND_BOTTLE ? 2
                : id == THIRD ? 3 : id == FOURTH ? 4 : id == FIFTH ? 5 : id == SIXTH ? 6 : 0;
    }

    /**
     * The set removes duplicates and keeps ascending order, so SECOND together with SECOND_BOTTLE
     * gives the single number 4. Ids without a number are skipped.
     */
    public static SortedSet<Integer> numbers(Collection<Integer> collection) {
        SortedSet<Integer> result = new TreeSet<Integer>();
        for (int id : collection) {
            int number = number(id);
            if (number > 0) result.add(number);
        }
        return result;
    }

    public static boolean bottled(int id) {
        return id == SECOND_BOTTLE;
    }

    /**
     * Reorders art indices so that intro and arrival come first: art 7 becomes 1, art 8 becomes 2,
     * and art k from 1 to 6 becomes k+2. For example, FOURTH (516) has art 4 and so gets number 6.
     */
    public static int number(int id) {
        int art = illustration(id);
        return art == 7 ? 1 : art == 8 ? 2 : art == 0 ? 0 : art + 2;
    }

    /**
     * Only the bottled note changes, into SECOND. Every other id passes through as it is.
     */
    public static int opened(int id) {
        return bottled(id) ? SECOND : id;
    }

    public static int icon(int id) {
        return ItemIds.icon(id);
    }

    /**
     * Story ids get their item key from ItemIds. All other ids share one fallback key.
     */
    public static String key(int id) {
        return story(id, 0) ? "item.veil." + ItemIds.key(id) : "item.veil.note_unknown";
    }

    public static String title(int id) {
        int number = number(id);
        return number > 0 ? "Записка " + number : "Неизвестная записка";
    }

    /**
     * Text is chosen by illustration, so SECOND_BOTTLE reads the same as SECOND. Volume ids and
     * 507 have art 0 and fall to the default placeholder. Each call builds a new array.
     */
    public static String[] lines(int id) {
        switch (illustration(id)) {
            case 7:
                return new String[] {
                    "Туман скрывает дорогу. Здесь легко заблудиться и снова выйти на собственные следы.",
                    "Нужно сделать компас и идти за его стрелкой. Она приведёт меня к спавну. Возможно, там я узнаю больше об этом месте. Или встречу кого-нибудь живого."
                };
            case 8:
                return new String[] {
                    "По пути я нашёл потрёпанный том.",
                    "Внутри - лазуритовые знаки, схемы алтарей и записи о зачаровании. Я переписал всё, что смог разобрать, в раздел \u00abМагия\u00bb своего дневника.",
                    "Теперь нужно проверить, работают ли эти записи. А мне стоит продолжить путь по компасу — надеюсь, он меня куда-то приведёт."
                };
            case 1:
                return new String[] {
                    "Черт, здесь совсем мало еды, её сложно добыть. Я смог сделать удочку, но рыба здесь просто ужасна."
                };
            case 2:
                return new String[] {
                    "Когда я прибыл на этот остров, мой уникальный компас указал на одно место. Там было слишком темно.",
                    "К счастью, мне удалось собрать фонарь. Его свет отгонял мрак даже в самом густом тумане."
                };
            case 3:
                return new String[] {
                    "Двигаясь дальше, я натолкнулся на место, где туман был таким густым, что я не видел собственной руки.",
                    "Повсюду росли грибы, а из белой пелены за мной словно наблюдали десятки глаз. Заходить туда опасно.",
                    "Оставаться там ночью с обычным источником света — безумие. Если я решусь вернуться, придётся найти что-то получше."
                };
            case 4:
                return new String[] {
                    "На отмели я увидел человека, выходящего из воды. Вместо лица — пасть спрута. Под ней шевелились щупальца.",
                    "Он двигался медленно, пока я не отвернулся. Потом одним рывком оказался рядом. С тех пор любой всплеск за спиной заставляет меня бежать."
                };
            case 5:
                return new String[] {
                    "Среди грибов стояла фигура, похожая на человека. Кожа у неё была цвета сырой земли, а глаза белели в полутьме.",
                    "Она стояла неподвижно, пока я не сделал шаг ближе. Потом повернулась и пошла за мной. Тяжёлые шаги ещё долго звучали за спиной."
                };
            case 6:
                return new String[] {
                    "В тумане я увидел огромного чёрного волка. Глаза горели красным, а за ним бесшумно шли другие волки.",
                    "Он смотрел прямо на меня. Я попятился, но он одним прыжком преодолел расстояние между нами. От стаи не уйти по прямой."
                };
            default:
                return new String[] {"Текст этой записки пока недоступен."};
        }
    }
}
