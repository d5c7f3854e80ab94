// Stand-in for Forge's MinecraftForge with the EventBus 7 bus of game events.
package net.minecraftforge.common;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    public static class EventBus {
        private final List<Listener> listeners = new ArrayList<>();

        /** Adds the public methods of the object marked @SubscribeEvent. */
        public void register(Object target) {
            for (Method method : target.getClass().getMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe != null) {
                    listeners.add(new Listener(target, method, subscribe.priority()));
                }
            }
            listeners.sort(Comparator.comparingInt(listener -> -listener.priority()));
        }

        /**
         * Calls the listeners of the event's type, higher priority first. A listener that returns
         * true cancels the event, and the rest are not called. Returns whether it was cancelled.
         */
        public boolean post(Object event) {
            for (Listener listener : listeners) {
                if (listener.method().getParameterTypes()[0].isInstance(event) && Boolean.TRUE.equals(listener.call(event))) {
                    return true;
                }
            }
            return false;
        }

        private record Listener(Object target, Method method, int priority) {
            Object call(Object event) {
                try {
                    return method.invoke(target, event);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception.getCause() == null ? exception : exception.getCause());
                }
            }
        }
    }
}
