// Stand-in for the event bus annotation that marks a method taking events of its parameter's type.
package telnolor.eventbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HandleEvent {
}
