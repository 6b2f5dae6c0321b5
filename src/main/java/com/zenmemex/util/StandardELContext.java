package com.zenmemex.util;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ValueExpression;
import javax.el.VariableMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EL context whose top-level names are its own variables; maps (Properties too), lists,
 * arrays and bean properties are read below them.
 */
public class StandardELContext extends ELContext {

    private static final Logger logger = LoggerFactory.getLogger(StandardELContext.class);

    /**
     * One factory is shared by all contexts and by checkExpression.
     */
    private static final ExpressionFactory expressionFactory = ExpressionFactory.newInstance();

    /**
     * No function is mapped; expressions use only variables and their properties.
     */
    private static final FunctionMapper functionMapper = new FunctionMapper() {
        @Override
        public Method resolveFunction(String prefix, String localName) {
            return null;
        }
    };

    /**
     * A parsed expression and the distinct top-level names it refers to.
     */
    public static class ValueExpressionWithVariables {
        public ValueExpression valueExpression;
        public String[] variables;
    }

    /**
     * HashMap holds null values, so containsKey tells a variable set to null from one never set.
     * Not synchronized.
     */
    private final Map<String, Object> variables = new HashMap<>();

    private final CompositeELResolver elResolver = new CompositeELResolver();

    private final VariableMapper variableMapper;

    public StandardELContext() {
        // With no set, nothing is collected.
        this(new NamesVariableMapper(null));
    }

    private StandardELContext(VariableMapper variableMapper) {
        this.variableMapper = variableMapper;
        // The composite asks the resolvers in order. The variables come first because only they
        // resolve a top-level name; the others need a base.
        elResolver.add(new VariablesELResolver());
        // The map resolver comes before the bean resolver, so ${m.size} on a map reads the key
        // "size", not size(). The true flags make all of them read-only.
        elResolver.add(new MapELResolver(true));
        elResolver.add(new ListELResolver(true));
        elResolver.add(new ArrayELResolver(true));
        elResolver.add(new BeanELResolver(true));
    }

    /**
     * Parses text as an EL value expression of type Object. The parser asks the variable mapper
     * for each identifier, which collects the names. Text that is not valid EL gives null.
     */
    public static ValueExpressionWithVariables checkExpression(String expression) {
        // Keeps the first-seen order and drops repeats: "${a + b + a}" gives [a, b]. Only
        // top-level names are collected; ${a.b} gives [a].
        Set<String> names = new LinkedHashSet<>();
        StandardELContext context = new StandardELContext(new NamesVariableMapper(names));
        try {
            ValueExpressionWithVariables result = new ValueExpressionWithVariables();
            // The names are collected during this parse, so the set is complete only after it
            // returns.
            result.valueExpression = expressionFactory.createValueExpression(context, expression, Object.class);
            result.variables = names.toArray(new String[0]);
            return result;
        } catch (RuntimeException ex) {
            logger.warn("not a valid expression: " + expression + " " + ex.getMessage());
            return null;
        }
    }

    public void put(String name, Object value) {
        variables.put(name, value);
    }

    public void putAll(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys become text: Integer 1 becomes "1" and a null key becomes "null". Keys with the
            // same text overwrite one another, and the last one wins.
            variables.put(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    public boolean containsKey(String name) {
        return variables.containsKey(name);
    }

    public Object getValue(ValueExpression valueExpression) {
        // A top-level name that no resolver resolves makes EL throw PropertyNotFoundException.
        return valueExpression.getValue(this);
    }

    @Override
    public ELResolver getELResolver() {
        return elResolver;
    }

    @Override
    public FunctionMapper getFunctionMapper() {
        return functionMapper;
    }

    @Override
    public VariableMapper getVariableMapper() {
        return variableMapper;
    }

    /**
     * Maps no variable to an expression, so every name is resolved at evaluation; while parsing,
     * it collects the names asked for when given a set.
     */
    private static class NamesVariableMapper extends VariableMapper {

        private final Set<String> names;

        NamesVariableMapper(Set<String> names) {
            this.names = names;
        }

        @Override
        public ValueExpression resolveVariable(String variable) {
            if (names != null) {
                names.add(variable);
            }
            // Returning null leaves every identifier to the ELResolver at evaluation.
            return null;
        }

        @Override
        public ValueExpression setVariable(String variable, ValueExpression expression) {
            // Assignments to the mapper are ignored.
            return null;
        }
    }

    /**
     * Resolves the top-level names from the context's variables.
     */
    private class VariablesELResolver extends ELResolver {

        @Override
        public Object getValue(ELContext context, Object base, Object property) {
            // Resolves only the first name of a chain, where base is null. Marking it resolved
            // stops the chain even when the value is null; an unknown name falls through to the
            // other resolvers.
            if (base == null && property != null && variables.containsKey(property.toString())) {
                context.setPropertyResolved(true);
                return variables.get(property.toString());
            }
            return null;
        }

        @Override
        public Class<?> getType(ELContext context, Object base, Object property) {
            // Gives the runtime class of the value; null when the value is null or the name is not
            // a variable.
            Object value = getValue(context, base, property);
            return value == null ? null : value.getClass();
        }

        /**
         * Writes are ignored; isReadOnly reports every name as read-only.
         */
        @Override
        public void setValue(ELContext context, Object base, Object property, Object value) {
        }

        @Override
        public boolean isReadOnly(ELContext context, Object base, Object property) {
            return true;
        }

        @Override
        public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
            return null;
        }

        @Override
        public Class<?> getCommonPropertyType(ELContext context, Object base) {
            // Top-level names are strings.
            return base == null ? String.class : null;
        }
    }

}
