/*
 * Checks two client behaviours without a server: readDir yields null when every call on its
 * connection throws EOFException, and parsing "readdir " keeps the command and saves an empty
 * argument string.
 */
package fc.dessy.client;

import static org.junit.Assert.*;

import fc.util.connection.MessageConnection;

import java.io.EOFException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/** The client's side of the protocol, over a connection that the server has ended. */
public class DessyCommsTest
{
    @Test
    public void readDirGivesNullWhenTheStreamEnds()
    {
        DessyComms comms = new DessyComms();
        // A dynamic proxy answers each MessageConnection call by throwing EOFException, as a
        // connection ended by the server would.
        comms.connection = (MessageConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { MessageConnection.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Exception
                {
                    throw new EOFException();
                }
            });
        assertNull(comms.readDir("//"));
    }

    @Test
    public void aCommandWithATrailingSpaceHasNoArguments()
    {
        DessyContext context = new DessyContext();
        context.parseLine("readdir ");
        context.saveArgs();
        assertEquals("readdir", context.getCommand());
        // The trailing space leaves an empty string, not null, as the saved arguments.
        assertEquals("", context.getSavedArgs());
    }
}
