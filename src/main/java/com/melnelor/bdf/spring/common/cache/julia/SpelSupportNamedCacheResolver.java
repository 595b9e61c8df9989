/*
 * Resolves cache names for Spring's caching annotations and lets the part of a name after '#' be a
 * SpEL expression over the called method's arguments. Each name is split on '#', the second piece
 * is evaluated in a method-based context, and the pieces are joined again. For example,
 * 'users#ttl' called with ttl = 600 reaches the manager as 'users#600', which it reads as a TTL.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.CacheOperationInvocationContext;
import org.springframework.cache.interceptor.NamedCacheResolver;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public class SpelSupportNamedCacheResolver extends NamedCacheResolver {
    public static final String SPEL_PREFIX = "#";
    private static final SpelExpressionParser spelExpressionParser = new SpelExpressionParser();

    public SpelSupportNamedCacheResolver(CacheManager cacheManager) {
        super(cacheManager);
    }

    @Override
    protected Collection<String> getCacheNames(CacheOperationInvocationContext<?> context) {
        // Parameter names are discovered so that expressions can refer to arguments as '#name'.
        ParameterNameDiscoverer paramNameDiscoverer = new DefaultParameterNameDiscoverer();
        EvaluationContext evaluationContext = new MethodBasedEvaluationContext(context.getOperation(),
                context.getMethod(), context.getArgs(), paramNameDiscoverer);
        // the part after "#" in a cache name is evaluated as a SpEL expression
        return context.getOperation().getCacheNames().stream().map(value -> {
            // A name without '#' passes through unchanged; pieces after a second '#' are rejoined
            // without being evaluated.
            String[] cacheNamePair = value.split("#");
            if (cacheNamePair.length > 1) {
            	Expression exp = spelExpressionParser.parseExpression(SPEL_PREFIX + cacheNamePair[1]);
                // The result is converted to a String; a null result is joined as the text 'null'.
                cacheNamePair[1] = exp.getValue(evaluationContext, String.class);
            }
            return String.join("#", cacheNamePair);
        }).collect(Collectors.toList());
    }

}
