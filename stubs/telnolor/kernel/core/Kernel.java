// Stand-in for the server's bean kernel: beans by name, @Inject fields filled by name or type, lifecycle calls.
package telnolor.kernel.core;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;

public class Kernel {

	private final Map<String, Object> beans = new LinkedHashMap<>();

	public void registerBean(String name, Object bean) {
		beans.put(name, bean);
	}

	@SuppressWarnings("unchecked")
	public <T> T getInstance(String name) {
		return (T) beans.get(name);
	}

	public void unregister(String name) {
		Object bean = beans.remove(name);
		if (bean instanceof UnregisterAware) {
			((UnregisterAware) bean).beforeUnregister();
		}
	}

	public void init() throws ReflectiveOperationException {
		for (Object bean : beans.values()) {
			for (Class<?> cls = bean.getClass(); cls != null; cls = cls.getSuperclass()) {
				for (Field field : cls.getDeclaredFields()) {
					Inject inject = field.getAnnotation(Inject.class);
					if (inject == null) {
						continue;
					}
					Object value = inject.bean().isEmpty()
							? beans.values().stream().filter(field.getType()::isInstance).findFirst().orElse(null)
							: beans.get(inject.bean());
					String setter = "set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
					try {
						cls.getMethod(setter, field.getType()).invoke(bean, value);
					} catch (NoSuchMethodException e) {
						field.setAccessible(true);
						field.set(bean, value);
					}
				}
			}
		}
		for (Object bean : beans.values()) {
			if (bean instanceof Initializable) {
				((Initializable) bean).initialize();
			}
		}
	}
}
