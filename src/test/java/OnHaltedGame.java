import org.junit.AfterClass;
import org.junit.BeforeClass;

/** For tests of the game's rules: the game started to its main menu, its loop ended there. */
public abstract class OnHaltedGame {
    /**
     * One phone is shared by every test in the class, and tests change its statics directly.
     */
    protected static Phone phone;

    @BeforeClass
    public static void startAndHalt() throws Exception {
        phone = Phone.halted();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.halt();
    }
}
