package com.zenmemex.beans.factory.config;

import org.springframework.context.ApplicationEvent;

/**
 * Event carrying only its source; nothing in these files publishes it.
 */
public class PropertiesChangedEvent extends ApplicationEvent {

    /**
     * Create a new ApplicationEvent.
     *
     * @param source the object on which the event initially occurred (never {@code null})
     */
    public PropertiesChangedEvent(Object source) {
        super(source);
    }
}
