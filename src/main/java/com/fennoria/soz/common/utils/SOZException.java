package com.fennoria.soz.common.utils;

/**
 * Ошибка выполнения с кодом ошибки, дополнительным параметром и признаком бизнес-исключения.
 */
public class SOZException extends RuntimeException {

    /**
     * Код ошибки выполнения
     */
    int code;

    /**
     * Текущий рабочий стол
     */
    String currentArm;

    /**
     * Дополнительный параметр
     */
    Object attachment;

    /**
     * Признак бизнес-исключения
     */
    boolean businessException;

    /**
     * Создание объекта исключения с указанием кода ошибки
     * @param code код ошибки выполнения
     */
    public SOZException(int code) {
        // There is no message or cause, so getMessage returns null. Fields not set by a
        // constructor stay at their defaults: businessException false, attachment and currentArm
        // null.
        this.code = code;
    }

    /**
     * Создание объекта исключения с указанием кода ошибки и причины
     * @param code код ошибки выполнения
     * @param cause причина
     */
    public SOZException(int code, Throwable cause) {
        // With only a cause, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
        this.code = code;
    }

    /**
     * Создание исключения с указанием кода и сообщения
     * @param code код ошибки выполнения
     * @param message сообщение
     */
    public SOZException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Создание исключения с указанием кода, сообщения и признака бизнес-исключения
     * @param code код ошибки выполнения
     * @param message сообщение
     * @param businessException признак бизнес-исключения
     */
    public SOZException(final int code, final String message, final boolean businessException) {
        // This delegates so the code and message are set before the business flag is applied.
        this(code, message);
        this.businessException = businessException;
    }

    /**
     * Создание исключения с указанием кода, сообщения, причины и признака бизнес-исключения
     * @param code код ошибки выполнения
     * @param message сообщение
     * @param cause причина
     * @param businessException признак бизнес-исключения
     */
    public SOZException(final int code, final String message, final Throwable cause, final boolean businessException) {
        // This chains through the code, message and cause constructor, so all three are set before
        // the flag.
        this(code, message, cause);
        this.businessException = businessException;
    }

    /**
     * Создание исключения с указанием кода, сообщения и дополнительного аттрибута
     * @param code код ошибки выполнения
     * @param message сообщение
     * @param attachment дополнительный аттрибут
     */
    public SOZException(final int code, final String message, final Object attachment) {
        // No constructor with an attachment also takes a cause, so an attachment and a cause
        // cannot both be recorded.
        super(message);
        this.code = code;
        this.attachment = attachment;
    }

    /**
     * Создание исключения с указанием кода, сообщения, дополнительного аттрибута и признака бизнес-исключения
     * @param code код ошибки выполнения
     * @param message сообщение
     * @param attachment дополнительный аттрибут
     * @param businessException признак бизнес-исключения
     */
    public SOZException(final int code, final String message, final Object attachment, final boolean businessException) {
        super(message);
        this.code = code;
        this.attachment = attachment;
        this.businessException = businessException;
    }

    /**
     * Создание исключения с указанием кода, сообщения и причины
     * @param code код ошибки выполнения
     * @param message сообщение
     * @param cause причина
     */
    public SOZException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Получение кода ошибки выполнения
     * @return код ошибки выполнения
     */
    public int getCode() {
        return code;
    }

    /**
     * Получить признак бизнес-исключения
     * @return Признак бизнес-исключения
     */
    public boolean isBusinessException() {
        return businessException;
    }

    /**
     * Получение значения дополнительного аттрибута у исключения
     * @return дополнительный аттрибут исключения
     */
    public Object getAttachment() {
        return attachment;
    }

    /**
     * Получение текущего рабочего стола
     * @return текущий рабочий стол
     */
    public String getCurrentArm() {
        return currentArm;
    }

    /**
     * Установка текущего рабочего стола
     * @param currentArm текущий рабочий стол
     */
    public void setCurrentArm(String currentArm) {
        // currentArm is never set by a constructor. It can only be set here, and it can change
        // after the exception has been thrown.
        this.currentArm = currentArm;
    }
}
