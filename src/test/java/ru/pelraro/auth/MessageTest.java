package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A sign-in message reaches exactly the listener method its id names, with itself.
 */
public class MessageTest {

    @Test
    public void eachIdCallsItsListenerMethod() {
        final List<String> calls = new ArrayList<>();
        final List<Object> messages = new ArrayList<>();
        Message.Listener listener = (Message.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Message.Listener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        messages.add(args[0]);
                        return null;
                    }
                });
        String[] expected = {"onAuthSucceeded", "onAuthStarted", "onAuthCancelled", "onAuthError", "onAuthFailed",
                "onAuthenticate", "authenticateOAuth", "startSendServerSettings", "startLoginScreen", "startGoogleAuth",
                "startYahooAuth", "startOutlookAuth", "startSecondStep", "startDoRegistration"};
        assertEquals(expected.length, Message.Id.values().length);
        for (int i = 0; i < expected.length; i++) {
            Message message = new Message(Message.Id.values()[i], null, "extra");
            message.dispatch(listener);
            assertEquals(expected[i], calls.get(i));
            assertEquals(message, messages.get(i));
        }
    }
}
