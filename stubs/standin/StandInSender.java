package standin;

import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Stand-in for a player or the console of the proxy program, not the proxy's own code. It has a
 * name and a set of permissions (the console has every permission) and prints, with its name, each
 * message that it is sent and the reason that it is disconnected with. Other members return plain
 * defaults.
 */
public class StandInSender implements InvocationHandler {

    private final String name;
    private final Set<String> permissions;
    private final PrintStream out;

    private StandInSender ( final String name, final Set<String> permissions, final PrintStream out ) {

        this.name = name;
        this.permissions = permissions;
        this.out = out;
    }

    public static ProxiedPlayer player ( final String name, final Set<String> permissions, final PrintStream out ) {

        return (ProxiedPlayer) Proxy.newProxyInstance(StandInSender.class.getClassLoader(), new Class<?>[] { ProxiedPlayer.class }, new StandInSender(name, permissions, out));
    }

    public static CommandSender console ( final PrintStream out ) {

        return (CommandSender) Proxy.newProxyInstance(StandInSender.class.getClassLoader(), new Class<?>[] { CommandSender.class }, new StandInSender("CONSOLE", null, out));
    }

    @Override
    public Object invoke ( final Object proxy, final Method method, final Object[] args ) {

        switch (method.getName()) {

            case "getName":
                return name;
            case "hasPermission":
                return permissions == null || permissions.contains(args[0]);
            case "sendMessage":
            case "disconnect":

                // Only the BaseComponent[] overloads print here. A String or a single component is
                // dropped, unlike the proxy, which delivers each.
                if ( args[0] instanceof BaseComponent[] ) {

                    out.println(name + " " + (method.getName().equals("disconnect") ? "disconnected: " : "received: ") + BaseComponent.toPlainText((BaseComponent[]) args[0]));
                }
                return null;
            case "toString":
                return name;
            default:
                return method.getReturnType() == boolean.class ? false : null;
        }
    }
}
