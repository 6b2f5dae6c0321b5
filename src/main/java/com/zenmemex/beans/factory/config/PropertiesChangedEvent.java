package com.zenmemex.beans.factory.config;

import org.springframework.context.ApplicationEvent;

/**
 * Published by Application.refreshProperties to the root context; its source is the list of
 * refreshed properties entries.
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
