// Stand-in for the server's event bus: fire calls each registered @HandleEvent method whose parameter takes the event.
package telnolor.eventbus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

	private final List<Object> handlers = new CopyOnWriteArrayList<>();

	public void registerAll(Object handler) {
		handlers.add(handler);
	}

	public void unregisterAll(Object handler) {
		handlers.remove(handler);
	}

	public void fire(Object event) {
		for (Object handler : handlers) {
			for (Method method : handler.getClass().getMethods()) {
				if (method.isAnnotationPresent(HandleEvent.class) && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(handler, event);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}
}
