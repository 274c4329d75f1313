import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the MIDlet headless in MicroEmulator from the JAD, as the player's start does,
// and reaches the game's statics in the copy of the classes that the MIDlet's class loader holds.
public final class Game {
    static MIDlet midlet;

    static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--resizableDevice", "176", "208", "--propertiesjad", "target/midp-game.jad",
                    "--appclasspath", "target/classes", "cMIDlet"});
            for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++)
                Thread.sleep(50);
        }
        return midlet;
    }

    // lets the game's own start reach the title, then stops its frames so that a test may drive it
    static void stop() throws Exception {
        start();
        for (int k = 0; k < 200 && num("gameState") < 5; k++)
            Thread.sleep(50);
        set("paused", true);
        Thread.sleep(200);
    }

    static Class<?> cls(String name) throws Exception {
        return start().getClass().getClassLoader().loadClass(name);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // GameCanvas statics
    static Object get(String name) throws Exception {
        return field(cls("GameCanvas"), name).get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object v) throws Exception {
        field(cls("GameCanvas"), name).set(null, v);
    }

    // a member of a game object
    static Object of(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void put(Object o, String name, Object v) throws Exception {
        field(o.getClass(), name).set(o, v);
    }

    // calls the method of that name and argument count, a GameCanvas static unless target is given
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target == null ? cls("GameCanvas") : target.getClass();
        for (Method m : c.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    static Object gc(String name, Object... args) throws Exception {
        return call(null, name, args);
    }

    static Canvas canvas() throws Exception {
        return (Canvas) field(cls("cMIDlet"), "game").get(null);
    }

    // a key of the phone held until a frame has seen it, then let go until a frame has seen that
    static void key(int code) throws Exception {
        for (String n : new String[] {"keyPressed", "keyReleased"}) {
            Method m = Canvas.class.getDeclaredMethod(n, int.class);
            m.setAccessible(true);
            m.invoke(canvas(), code);
            boolean down = n.equals("keyPressed");
            for (int i = 0; i < 100 && (num("keysHeld") != 0) != down; i++)
                Thread.sleep(20);
        }
    }
}
