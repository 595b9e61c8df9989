/*
 * Unchecked exception whose message MessageFormat builds from a pattern and its arguments, e.g.
 * format("bad {0}", "x") gives "bad x".
 */
package com.melnelor.bdf.base.common.exception;

import java.text.MessageFormat;

/**
 * 业务异常
 *
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BusinessException(String pattern, Object... arguments) {
        super(MessageFormat.format(pattern, arguments));
    }
}
