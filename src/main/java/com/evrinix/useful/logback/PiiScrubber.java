/*
 * Builds a logback JsonLayout whose behaviour can be supplied, method by method, by functions in a
 * Clojure namespace. Loading the class loads that namespace and interns one Var per method name,
 * and each call looks its Var up again, so a function bound or rebound at runtime takes effect on
 * the next call. Every function receives this instance first, then the Java arguments, with
 * primitives boxed. When a Var is unbound, each override falls back to the inherited
 * implementation, while the constructor, main and the two extra setters throw instead.
 * Construction needs -init, whose result supplies the per-instance state, and superDoLayout lets a
 * replacement doLayout still reach the inherited JSON output.
 */
package com.evrinix.useful.logback;

import ch.qos.logback.classic.pattern.ThrowableHandlingConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.contrib.json.JsonFormatter;
import ch.qos.logback.contrib.json.classic.JsonLayout;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;

import clojure.lang.IFn;
import clojure.lang.Numbers;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Each method calls the matching function of the Clojure namespace
 * com.evrinix.useful.logback.pii-scrubber when it is defined, and falls back
 * to JsonLayout otherwise.
 */
public class PiiScrubber extends JsonLayout {
	/**
	 * One Var per dispatchable name, interned when the class initialises and before the namespace
	 * load below runs, so each field always holds a Var object even if the namespace never defines
	 * it. A method must check isBound before get, because an unbound Var yields no usable
	 * function.
	 */
	private final static Var initVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber", "-init");
	private final static Var mainVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber", "-main");
	private final static Var stopVar = Var
			.internPrivate("com.evrinix.useful.logback.pii-scrubber", "-stop");
	private final static Var getTimestampFormatTimezoneIdVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getTimestampFormatTimezoneId");
	private final static Var addTimestampVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-addTimestamp");
	private final static Var setIncludeMessageVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setIncludeMessage");
	private final static Var isIncludeLevelVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-isIncludeLevel");
	private final static Var getFileHeaderVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getFileHeader");
	private final static Var addMapVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber",
			"-addMap");
	private final static Var setIncludeLoggerNameVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setIncludeLoggerName");
	private final static Var setIncludeLevelVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setIncludeLevel");
	private final static Var getStatusManagerVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getStatusManager");
	private final static Var setFileHeaderVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setFileHeader");
	private final static Var getPresentationFooterVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getPresentationFooter");
	private final static Var getThrowableProxyConverterVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getThrowableProxyConverter");
	private final static Var setIncludeTimestampVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setIncludeTimestamp");
	private final static Var setIncludeContextNameVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setIncludeContextName");
	private final static Var setContextVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setContext");
	private final static Var isIncludeThreadNameVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-isIncludeThreadName");
	private final static Var isIncludeMessageVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-isIncludeMessage");
	private final static Var toStringVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-toString");
	private final static Var isIncludeExceptionVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-isIncludeException");
	private final static Var getContentTypeVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getContentType");
	private final static Var getTimestampFormatVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getTimestampFormat");
	private final static Var setPresentationHeaderVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setPresentationHeader");
	private final static Var setFieldVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber",
			"-setField");
	private final static Var setJsonFormatterVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setJsonFormatter");
	private final static Var isStartedVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber",
			"-isStarted");
	private final static Var startVar = Var
			.internPrivate("com.evrinix.useful.logback.pii-scrubber", "-start");
	private final static Var isAppendLineSeparatorVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-isAppendLineSeparator");
	private final static Var getFileFooterVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getFileFooter");
	private final static Var getPresentationHeaderVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getPresentationHeader");
	private final static Var addInfoVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber",
			"-addInfo");
	private final static Var getContextVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getContext");
	private final static Var setMementoVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setMemento");
	private final static Var isIncludeLoggerNameVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-isIncludeLoggerName");
	private final static Var setThrowableProxyConverterVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setThrowableProxyConverter");
	private final static Var formatTimestampVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-formatTimestamp");
	private final static Var doLayoutVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber",
			"-doLayout");
	private final static Var toJsonMapVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-toJsonMap");
	private final static Var getDeclaredOriginVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getDeclaredOrigin");
	private final static Var setAppendLineSeparatorVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setAppendLineSeparator");
	private final static Var setIncludeFormattedMessageVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setIncludeFormattedMessage");
	private final static Var cloneVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber",
			"-clone");
	private final static Var addStatusVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-addStatus");
	private final static Var setPresentationFooterVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setPresentationFooter");
	private final static Var isIncludeFormattedMessageVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-isIncludeFormattedMessage");
	private final static Var hashCodeVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-hashCode");
	private final static Var addVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber", "-add");
	private final static Var setIncludeThreadNameVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setIncludeThreadName");
	private final static Var addThrowableInfoVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-addThrowableInfo");
	private final static Var setTimestampFormatVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setTimestampFormat");
	private final static Var setIncludeMDCVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setIncludeMDC");
	private final static Var addErrorVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber",
			"-addError");
	private final static Var addCustomDataToJsonMapVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-addCustomDataToJsonMap");
	private final static Var setFileFooterVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setFileFooter");
	private final static Var isIncludeTimestampVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-isIncludeTimestamp");
	private final static Var setTimestampFormatTimezoneIdVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setTimestampFormatTimezoneId");
	private final static Var equalsVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber",
			"-equals");
	private final static Var isIncludeMDCVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-isIncludeMDC");
	private final static Var setIncludeExceptionVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-setIncludeException");
	private final static Var getJsonFormatterVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-getJsonFormatter");
	private final static Var formatVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber",
			"-format");
	private final static Var addWarnVar = Var.internPrivate("com.evrinix.useful.logback.pii-scrubber",
			"-addWarn");
	private final static Var isIncludeContextNameVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-isIncludeContextName");
	private final static Var createDateFormatVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-createDateFormat");
	/**
	 * Names with a type suffix belong to overloaded methods. The overload first looks for its
	 * suffixed Var and only then for the shared unsuffixed one, so a single multi-arity function
	 * can serve every overload while a suffixed function takes precedence for one signature.
	 */
	private final static Var addInfoStringThrowableVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-addInfo-String-Throwable");
	private final static Var addInfoStringVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-addInfo-String");
	/**
	 * Same two-step lookup as the status overloads: the -toJsonMap-ILoggingEvent function wins
	 * over a plain -toJsonMap function.
	 */
	private final static Var toJsonMapILoggingEventVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-toJsonMap-ILoggingEvent");
	private final static Var addErrorStringVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-addError-String");
	private final static Var addErrorStringThrowableVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-addError-String-Throwable");
	private final static Var addWarnStringThrowableVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-addWarn-String-Throwable");
	private final static Var addWarnStringVar = Var.internPrivate(
			"com.evrinix.useful.logback.pii-scrubber", "-addWarn-String");
	static {
		// Loading the namespace here is what binds the Vars above. If it cannot be loaded, the
		// class fails to initialise with ExceptionInInitializerError rather than going on unbound.
		try {
			// The resource path has no extension and uses an underscore where the namespace has a
			// hyphen, following Clojure's file naming. It is resolved with this class's loader, so
			// the namespace must be on the same classpath as the class.
			Util.loadWithClass("/com/evrinix/useful/logback/pii_scrubber", PiiScrubber.class);
		} catch (IOException | ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Set exactly once, in the constructor, from the second element of the -init result. It is
	 * public so the namespace functions, which receive this instance, can read their per-instance
	 * data. Any overridden method reached during super() would still see it null.
	 */
	final public Object state;

	/**
	 * Tries -addWarn-String-Throwable, then the shared -addWarn, then JsonLayout; a bound function
	 * replaces the status call entirely rather than adding to it.
	 */
	@Override
	public void addWarn(String msg, Throwable t) {
		IFn fn = (IFn) (addWarnStringThrowableVar.isBound() ? addWarnStringThrowableVar.get() : null);
		if (fn == null) {
			fn = (IFn) (addWarnVar.isBound() ? addWarnVar.get() : null);
			if (fn == null) {
				super.addWarn(msg, t);
				return;
			}
		}
		fn.invoke(this, msg, t);
	}

	/**
	 * The flag is passed as the canonical Boolean.TRUE or Boolean.FALSE because Clojure treats
	 * only the canonical false instance as false; a freshly boxed false object would read as true
	 * in a Clojure condition.
	 */
	@Override
	public void setIncludeException(boolean includeException) {
		IFn fn = (IFn) (setIncludeExceptionVar.isBound() ? setIncludeExceptionVar.get() : null);
		if (fn != null) {
			fn.invoke(this, includeException ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setIncludeException(includeException);
		}
	}

	/**
	 * A bound function replaces the inherited setter, so the inherited formatter field stays
	 * unchanged unless that function sets it through some other route.
	 */
	@Override
	public void setJsonFormatter(JsonFormatter jsonFormatter) {
		IFn fn = (IFn) (setJsonFormatterVar.isBound() ? setJsonFormatterVar.get() : null);
		if (fn != null) {
			fn.invoke(this, jsonFormatter);
		} else {
			super.setJsonFormatter(jsonFormatter);
		}
	}

	/**
	 * Returns the function's value unconverted, so any object, including nil, passes through as
	 * the declared origin.
	 */
	@Override
	public Object getDeclaredOrigin() {
		IFn fn = (IFn) (getDeclaredOriginVar.isBound() ? getDeclaredOriginVar.get() : null);
		return fn != null ? fn.invoke(this) : super.getDeclaredOrigin();
	}

	/**
	 * The function's result is read as a Number and narrowed with intValue, which keeps the low 32
	 * bits: a returned Long of 4294967297 (2^32 + 1) yields 1. A nil result throws
	 * NullPointerException. equals must be replaced in step, or equal instances may hash
	 * differently.
	 */
	@Override
	public int hashCode() {
		IFn fn = (IFn) (hashCodeVar.isBound() ? hashCodeVar.get() : null);
		return fn != null ? ((Number) fn.invoke(this)).intValue() : super.hashCode();
	}

	/**
	 * The function's value is cast to String, so returning a non-string raises ClassCastException
	 * here rather than in the namespace.
	 */
	@Override
	public String getPresentationHeader() {
		IFn fn = (IFn) (getPresentationHeaderVar.isBound() ? getPresentationHeaderVar.get() : null);
		return fn != null ? (String) fn.invoke(this) : super.getPresentationHeader();
	}

	@Override
	public void setPresentationHeader(String headerStr) {
		IFn fn = (IFn) (setPresentationHeaderVar.isBound() ? setPresentationHeaderVar.get() : null);
		if (fn != null) {
			fn.invoke(this, headerStr);
		} else {
			super.setPresentationHeader(headerStr);
		}
	}

	/**
	 * Boolean getters cast the result to Boolean and unbox it, so the function must return true or
	 * false: nil raises NullPointerException and any other value raises ClassCastException.
	 */
	@Override
	public boolean isIncludeThreadName() {
		IFn fn = (IFn) (isIncludeThreadNameVar.isBound() ? isIncludeThreadNameVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isIncludeThreadName();
	}

	@Override
	public String getContentType() {
		IFn fn = (IFn) (getContentTypeVar.isBound() ? getContentTypeVar.get() : null);
		return fn != null ? (String) fn.invoke(this) : super.getContentType();
	}

	/**
	 * Passes the other object unchanged, possibly null, and unboxes the function's answer. The
	 * same rules as the other boolean getters apply, so nil is an error here rather than false.
	 */
	@Override
	public boolean equals(Object other) {
		IFn fn = (IFn) (equalsVar.isBound() ? equalsVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this, other)).booleanValue() : super.equals(other);
	}

	/**
	 * Same fallback order as the other status overloads: -addError-String, then the shared
	 * -addError, then JsonLayout.
	 */
	@Override
	public void addError(String msg) {
		IFn fn = (IFn) (addErrorStringVar.isBound() ? addErrorStringVar.get() : null);
		if (fn == null) {
			fn = (IFn) (addErrorVar.isBound() ? addErrorVar.get() : null);
			if (fn == null) {
				super.addError(msg);
				return;
			}
		}
		fn.invoke(this, msg);
	}

	/**
	 * Whatever converter the function returns is cast to ThrowableHandlingConverter, so a null
	 * return passes through as null.
	 */
	@Override
	public ThrowableHandlingConverter getThrowableProxyConverter() {
		IFn fn = (IFn) (getThrowableProxyConverterVar.isBound() ? getThrowableProxyConverterVar.get() : null);
		return fn != null ? (ThrowableHandlingConverter) fn.invoke(this) : super.getThrowableProxyConverter();
	}

	@Override
	public void setFileFooter(String footerStr) {
		IFn fn = (IFn) (setFileFooterVar.isBound() ? setFileFooterVar.get() : null);
		if (fn != null) {
			fn.invoke(this, footerStr);
		} else {
			super.setFileFooter(footerStr);
		}
	}

	/**
	 * The function must return a String or nil; returning a timezone object instead raises
	 * ClassCastException.
	 */
	@Override
	public String getTimestampFormatTimezoneId() {
		IFn fn = (IFn) (getTimestampFormatTimezoneIdVar.isBound() ? getTimestampFormatTimezoneIdVar.get() : null);
		return fn != null ? (String) fn.invoke(this) : super.getTimestampFormatTimezoneId();
	}

	@Override
	public void setIncludeMessage(boolean includeMessage) {
		IFn fn = (IFn) (setIncludeMessageVar.isBound() ? setIncludeMessageVar.get() : null);
		if (fn != null) {
			fn.invoke(this, includeMessage ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setIncludeMessage(includeMessage);
		}
	}

	@Override
	public boolean isIncludeTimestamp() {
		IFn fn = (IFn) (isIncludeTimestampVar.isBound() ? isIncludeTimestampVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isIncludeTimestamp();
	}

	/**
	 * Receives the pattern string as given, possibly null, and must return a java.text.DateFormat
	 * or nil.
	 */
	@Override
	public DateFormat createDateFormat(String timestampFormat) {
		IFn fn = (IFn) (createDateFormatVar.isBound() ? createDateFormatVar.get() : null);
		return fn != null ? (DateFormat) fn.invoke(this, timestampFormat) : super.createDateFormat(timestampFormat);
	}

	/**
	 * A bound -stop replaces super.stop entirely, so the inherited lifecycle state is only updated
	 * if that function does it itself.
	 */
	@Override
	public void stop() {
		IFn fn = (IFn) (stopVar.isBound() ? stopVar.get() : null);
		if (fn != null) {
			fn.invoke(this);
		} else {
			super.stop();
		}
	}

	/**
	 * The long is boxed with Numbers.num, which gives a java.lang.Long, so a timestamp of 0
	 * reaches the function as Long 0 rather than as an Integer.
	 */
	@Override
	public String formatTimestamp(long timestamp) {
		IFn fn = (IFn) (formatTimestampVar.isBound() ? formatTimestampVar.get() : null);
		return fn != null ? (String) fn.invoke(this, Numbers.num(timestamp)) : super.formatTimestamp(timestamp);
	}

	@Override
	public void setFileHeader(String headerStr) {
		IFn fn = (IFn) (setFileHeaderVar.isBound() ? setFileHeaderVar.get() : null);
		if (fn != null) {
			fn.invoke(this, headerStr);
		} else {
			super.setFileHeader(headerStr);
		}
	}

	/**
	 * Receives the map under construction and the event; a bound function must add its entries to
	 * that map in place, because any return value is discarded.
	 */
	@Override
	public void addCustomDataToJsonMap(Map map, ILoggingEvent event) {
		IFn fn = (IFn) (addCustomDataToJsonMapVar.isBound() ? addCustomDataToJsonMapVar.get() : null);
		if (fn != null) {
			fn.invoke(this, map, event);
		} else {
			super.addCustomDataToJsonMap(map, event);
		}
	}

	@Override
	public void setPresentationFooter(String footerStr) {
		IFn fn = (IFn) (setPresentationFooterVar.isBound() ? setPresentationFooterVar.get() : null);
		if (fn != null) {
			fn.invoke(this, footerStr);
		} else {
			super.setPresentationFooter(footerStr);
		}
	}

	/**
	 * As with stop, a bound -start runs instead of super.start, so isStarted from JsonLayout stays
	 * false unless the function starts the layout itself or -isStarted is also bound.
	 */
	@Override
	public void start() {
		IFn fn = (IFn) (startVar.isBound() ? startVar.get() : null);
		if (fn != null) {
			fn.invoke(this);
		} else {
			super.start();
		}
	}

	/**
	 * The throwable overload shares -addError with addError(String), so a shared function must
	 * accept both two and three arguments, counting this instance.
	 */
	@Override
	public void addError(String msg, Throwable t) {
		IFn fn = (IFn) (addErrorStringThrowableVar.isBound() ? addErrorStringThrowableVar.get() : null);
		if (fn == null) {
			fn = (IFn) (addErrorVar.isBound() ? addErrorVar.get() : null);
			if (fn == null) {
				super.addError(msg, t);
				return;
			}
		}
		fn.invoke(this, msg, t);
	}

	@Override
	public boolean isIncludeException() {
		IFn fn = (IFn) (isIncludeExceptionVar.isBound() ? isIncludeExceptionVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isIncludeException();
	}

	/**
	 * Tries -addInfo-String-Throwable, then the shared -addInfo; the throwable is passed through
	 * even when null.
	 */
	@Override
	public void addInfo(String msg, Throwable t) {
		IFn fn = (IFn) (addInfoStringThrowableVar.isBound() ? addInfoStringThrowableVar.get() : null);
		if (fn == null) {
			fn = (IFn) (addInfoVar.isBound() ? addInfoVar.get() : null);
			if (fn == null) {
				super.addInfo(msg, t);
				return;
			}
		}
		fn.invoke(this, msg, t);
	}

	/**
	 * Uses the same canonical Boolean boxing as the other boolean setters so a Clojure condition
	 * sees false correctly.
	 */
	@Override
	public void setIncludeFormattedMessage(boolean includeFormattedMessage) {
		IFn fn = (IFn) (setIncludeFormattedMessageVar.isBound() ? setIncludeFormattedMessageVar.get() : null);
		if (fn != null) {
			fn.invoke(this, includeFormattedMessage ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setIncludeFormattedMessage(includeFormattedMessage);
		}
	}

	/**
	 * The pattern string is forwarded untouched; parsing it into a DateFormat happens only in
	 * createDateFormat, whichever implementation serves it.
	 */
	@Override
	public void setTimestampFormat(String timestampFormat) {
		IFn fn = (IFn) (setTimestampFormatVar.isBound() ? setTimestampFormatVar.get() : null);
		if (fn != null) {
			fn.invoke(this, timestampFormat);
		} else {
			super.setTimestampFormat(timestampFormat);
		}
	}

	@Override
	public String getPresentationFooter() {
		IFn fn = (IFn) (getPresentationFooterVar.isBound() ? getPresentationFooterVar.get() : null);
		return fn != null ? (String) fn.invoke(this) : super.getPresentationFooter();
	}

	/**
	 * Unboxed like the other boolean getters, so the function must return a real boolean, never
	 * nil.
	 */
	@Override
	public boolean isStarted() {
		IFn fn = (IFn) (isStartedVar.isBound() ? isStartedVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isStarted();
	}

	@Override
	public boolean isIncludeLoggerName() {
		IFn fn = (IFn) (isIncludeLoggerNameVar.isBound() ? isIncludeLoggerNameVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isIncludeLoggerName();
	}

	/**
	 * Takes both the date and the formatter to use; the function must return the formatted String
	 * or nil.
	 */
	@Override
	public String format(Date date, DateFormat format) {
		IFn fn = (IFn) (formatVar.isBound() ? formatVar.get() : null);
		return fn != null ? (String) fn.invoke(this, date, format) : super.format(date, format);
	}

	@Override
	public boolean isIncludeFormattedMessage() {
		IFn fn = (IFn) (isIncludeFormattedMessageVar.isBound() ? isIncludeFormattedMessageVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isIncludeFormattedMessage();
	}

	@Override
	public void setIncludeTimestamp(boolean includeTimestamp) {
		IFn fn = (IFn) (setIncludeTimestampVar.isBound() ? setIncludeTimestampVar.get() : null);
		if (fn != null) {
			fn.invoke(this, includeTimestamp ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setIncludeTimestamp(includeTimestamp);
		}
	}

	/**
	 * Four values follow this instance: key, the include flag as canonical Boolean, the timestamp
	 * boxed as Long, and the JSON map, which a bound function is expected to change in place since
	 * the method returns nothing.
	 */
	@Override
	public void addTimestamp(String key, boolean includeTiming, long timestamp, Map map) {
		IFn fn = (IFn) (addTimestampVar.isBound() ? addTimestampVar.get() : null);
		if (fn != null) {
			fn.invoke(this, key, includeTiming ? Boolean.TRUE : Boolean.FALSE, Numbers.num(timestamp), map);
		} else {
			super.addTimestamp(key, includeTiming, timestamp, map);
		}
	}

	/**
	 * The flag reaches the function as canonical Boolean.TRUE or Boolean.FALSE.
	 */
	@Override
	public void setIncludeMDC(boolean includeMDC) {
		IFn fn = (IFn) (setIncludeMDCVar.isBound() ? setIncludeMDCVar.get() : null);
		if (fn != null) {
			fn.invoke(this, includeMDC ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setIncludeMDC(includeMDC);
		}
	}

	/**
	 * The converter is forwarded as given, null included; a bound function decides where to keep
	 * it.
	 */
	@Override
	public void setThrowableProxyConverter(ThrowableHandlingConverter tpc) {
		IFn fn = (IFn) (setThrowableProxyConverterVar.isBound() ? setThrowableProxyConverterVar.get() : null);
		if (fn != null) {
			fn.invoke(this, tpc);
		} else {
			super.setThrowableProxyConverter(tpc);
		}
	}

	/**
	 * The include flag and both maps are passed on; the second map is the output being filled, and
	 * nothing is returned, so any result must be written into it.
	 */
	@Override
	public void addMap(String key, boolean includeMap, Map map, Map jsonMap) {
		IFn fn = (IFn) (addMapVar.isBound() ? addMapVar.get() : null);
		if (fn != null) {
			fn.invoke(this, key, includeMap ? Boolean.TRUE : Boolean.FALSE, map, jsonMap);
		} else {
			super.addMap(key, includeMap, map, jsonMap);
		}
	}

	/**
	 * Whatever the function returns is cast to StatusManager; the status methods on this class may
	 * or may not go through this getter, depending on which implementation serves them.
	 */
	@Override
	public StatusManager getStatusManager() {
		IFn fn = (IFn) (getStatusManagerVar.isBound() ? getStatusManagerVar.get() : null);
		return fn != null ? (StatusManager) fn.invoke(this) : super.getStatusManager();
	}

	@Override
	public void setIncludeLoggerName(boolean includeLoggerName) {
		IFn fn = (IFn) (setIncludeLoggerNameVar.isBound() ? setIncludeLoggerNameVar.get() : null);
		if (fn != null) {
			fn.invoke(this, includeLoggerName ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setIncludeLoggerName(includeLoggerName);
		}
	}

	@Override
	public void setIncludeLevel(boolean includeLevel) {
		IFn fn = (IFn) (setIncludeLevelVar.isBound() ? setIncludeLevelVar.get() : null);
		if (fn != null) {
			fn.invoke(this, includeLevel ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setIncludeLevel(includeLevel);
		}
	}

	/**
	 * Forwards the flag as a canonical Boolean.
	 */
	@Override
	public void setAppendLineSeparator(boolean appendLineSeparator) {
		IFn fn = (IFn) (setAppendLineSeparatorVar.isBound() ? setAppendLineSeparatorVar.get() : null);
		if (fn != null) {
			fn.invoke(this, appendLineSeparator ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setAppendLineSeparator(appendLineSeparator);
		}
	}

	/**
	 * A bound -clone bypasses super.clone, so no CloneNotSupportedException comes from this class
	 * in that case, and the function decides what the copy shares with this instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		IFn fn = (IFn) (cloneVar.isBound() ? cloneVar.get() : null);
		return fn != null ? fn.invoke(this) : super.clone();
	}

	@Override
	public String getFileHeader() {
		IFn fn = (IFn) (getFileHeaderVar.isBound() ? getFileHeaderVar.get() : null);
		return fn != null ? (String) fn.invoke(this) : super.getFileHeader();
	}

	/**
	 * Same lookup chain as the two-argument addInfo; with only -addInfo bound, that single
	 * function is called with two or three arguments depending on the overload.
	 */
	@Override
	public void addInfo(String msg) {
		IFn fn = (IFn) (addInfoStringVar.isBound() ? addInfoStringVar.get() : null);
		if (fn == null) {
			fn = (IFn) (addInfoVar.isBound() ? addInfoVar.get() : null);
			if (fn == null) {
				super.addInfo(msg);
				return;
			}
		}
		fn.invoke(this, msg);
	}

	@Override
	public boolean isIncludeMDC() {
		IFn fn = (IFn) (isIncludeMDCVar.isBound() ? isIncludeMDCVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isIncludeMDC();
	}

	/**
	 * The timezone id is forwarded as a String; it is not checked here.
	 */
	@Override
	public void setTimestampFormatTimezoneId(String timezoneId) {
		IFn fn = (IFn) (setTimestampFormatTimezoneIdVar.isBound() ? setTimestampFormatTimezoneIdVar.get() : null);
		if (fn != null) {
			fn.invoke(this, timezoneId);
		} else {
			super.setTimestampFormatTimezoneId(timezoneId);
		}
	}

	/**
	 * The Status object is forwarded unchanged; a bound function decides whether it reaches any
	 * status manager.
	 */
	@Override
	public void addStatus(Status status) {
		IFn fn = (IFn) (addStatusVar.isBound() ? addStatusVar.get() : null);
		if (fn != null) {
			fn.invoke(this, status);
		} else {
			super.addStatus(status);
		}
	}

	@Override
	public boolean isIncludeContextName() {
		IFn fn = (IFn) (isIncludeContextNameVar.isBound() ? isIncludeContextNameVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isIncludeContextName();
	}

	/**
	 * Cast to JsonFormatter, so a bound getter must return a formatter or nil.
	 */
	@Override
	public JsonFormatter getJsonFormatter() {
		IFn fn = (IFn) (getJsonFormatterVar.isBound() ? getJsonFormatterVar.get() : null);
		return fn != null ? (JsonFormatter) fn.invoke(this) : super.getJsonFormatter();
	}

	@Override
	public void setIncludeThreadName(boolean includeThreadName) {
		IFn fn = (IFn) (setIncludeThreadNameVar.isBound() ? setIncludeThreadNameVar.get() : null);
		if (fn != null) {
			fn.invoke(this, includeThreadName ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setIncludeThreadName(includeThreadName);
		}
	}

	/**
	 * Passes key, the include flag as canonical Boolean, the value string and the output map; a
	 * bound function must update the map itself, since the result is ignored.
	 */
	@Override
	public void add(String key, boolean includeStr, String str, Map map) {
		IFn fn = (IFn) (addVar.isBound() ? addVar.get() : null);
		if (fn != null) {
			fn.invoke(this, key, includeStr ? Boolean.TRUE : Boolean.FALSE, str, map);
		} else {
			super.add(key, includeStr, str, map);
		}
	}

	@Override
	public boolean isIncludeMessage() {
		IFn fn = (IFn) (isIncludeMessageVar.isBound() ? isIncludeMessageVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isIncludeMessage();
	}

	/**
	 * A bound -doLayout replaces the whole JSON rendering for each event. Calling doLayout on this
	 * instance from inside that function would come straight back here, so superDoLayout is the
	 * way to reach the inherited output.
	 */
	@Override
	public String doLayout(ILoggingEvent e) {
		IFn fn = (IFn) (doLayoutVar.isBound() ? doLayoutVar.get() : null);
		return fn != null ? (String) fn.invoke(this, e) : super.doLayout(e);
	}

	@Override
	public boolean isIncludeLevel() {
		IFn fn = (IFn) (isIncludeLevelVar.isBound() ? isIncludeLevelVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isIncludeLevel();
	}

	/**
	 * The context is forwarded unchanged; if the function does not store it where getContext reads
	 * it, later context lookups see none.
	 */
	@Override
	public void setContext(Context context) {
		IFn fn = (IFn) (setContextVar.isBound() ? setContextVar.get() : null);
		if (fn != null) {
			fn.invoke(this, context);
		} else {
			super.setContext(context);
		}
	}

	/**
	 * Forwards key, include flag, the event and the JSON map in that order; the map is the output.
	 */
	@Override
	public void addThrowableInfo(String key, boolean includeTbInfo, ILoggingEvent e, Map jsonMap) {
		IFn fn = (IFn) (addThrowableInfoVar.isBound() ? addThrowableInfoVar.get() : null);
		if (fn != null) {
			fn.invoke(this, key, includeTbInfo ? Boolean.TRUE : Boolean.FALSE, e, jsonMap);
		} else {
			super.addThrowableInfo(key, includeTbInfo, e, jsonMap);
		}
	}

	/**
	 * The result is cast to String; unlike the boolean getters, a nil return is allowed and comes
	 * back as null.
	 */
	@Override
	public String toString() {
		IFn fn = (IFn) (toStringVar.isBound() ? toStringVar.get() : null);
		return fn != null ? (String) fn.invoke(this) : super.toString();
	}

	@Override
	public String getFileFooter() {
		IFn fn = (IFn) (getFileFooterVar.isBound() ? getFileFooterVar.get() : null);
		return fn != null ? (String) fn.invoke(this) : super.getFileFooter();
	}

	/**
	 * Tries -addWarn-String, then the shared -addWarn, then JsonLayout.
	 */
	@Override
	public void addWarn(String msg) {
		IFn fn = (IFn) (addWarnStringVar.isBound() ? addWarnStringVar.get() : null);
		if (fn == null) {
			fn = (IFn) (addWarnVar.isBound() ? addWarnVar.get() : null);
			if (fn == null) {
				super.addWarn(msg);
				return;
			}
		}
		fn.invoke(this, msg);
	}

	@Override
	public void setIncludeContextName(boolean includeContextName) {
		IFn fn = (IFn) (setIncludeContextNameVar.isBound() ? setIncludeContextNameVar.get() : null);
		if (fn != null) {
			fn.invoke(this, includeContextName ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setIncludeContextName(includeContextName);
		}
	}

	@Override
	public String getTimestampFormat() {
		IFn fn = (IFn) (getTimestampFormatVar.isBound() ? getTimestampFormatVar.get() : null);
		return fn != null ? (String) fn.invoke(this) : super.getTimestampFormat();
	}

	/**
	 * Tries -toJsonMap-ILoggingEvent, then -toJsonMap, then JsonLayout. The function's value is
	 * cast to java.util.Map, which Clojure maps satisfy, so a persistent map can be returned
	 * directly.
	 */
	@Override
	public Map toJsonMap(ILoggingEvent e) {
		IFn fn = (IFn) (toJsonMapILoggingEventVar.isBound() ? toJsonMapILoggingEventVar.get() : null);
		if (fn == null) {
			fn = (IFn) (toJsonMapVar.isBound() ? toJsonMapVar.get() : null);
			if (fn == null) {
				return super.toJsonMap(e);
			}
		}
		return (Map) fn.invoke(this, e);
	}

	/**
	 * Unboxed like the other boolean getters; nil is not accepted.
	 */
	@Override
	public boolean isAppendLineSeparator() {
		IFn fn = (IFn) (isAppendLineSeparatorVar.isBound() ? isAppendLineSeparatorVar.get() : null);
		return fn != null ? ((Boolean) fn.invoke(this)).booleanValue() : super.isAppendLineSeparator();
	}

	/**
	 * Cast to logback's Context type, so nil passes as null and other values fail with
	 * ClassCastException.
	 */
	@Override
	public Context getContext() {
		IFn fn = (IFn) (getContextVar.isBound() ? getContextVar.get() : null);
		return fn != null ? (Context) fn.invoke(this) : super.getContext();
	}

	/**
	 * Not inherited, so there is no fallback: with -setField unbound the call throws
	 * UnsupportedOperationException. Its bean-style name lets logback configuration set a field
	 * property, which then fails in the same way when the function is missing.
	 */
	public void setField(String field) {
		IFn fn = (IFn) (setFieldVar.isBound() ? setFieldVar.get() : null);
		if (fn != null) {
			fn.invoke(this, field);
		} else {
			throw new UnsupportedOperationException("setField (com.evrinix.useful.logback.pii-scrubber/-setField not defined?)");
		}
	}

	/**
	 * Same rule as setField: the value goes only to -setMemento, and an unbound Var makes the call
	 * throw.
	 */
	public void setMemento(String memento) {
		IFn fn = (IFn) (setMementoVar.isBound() ? setMementoVar.get() : null);
		if (fn != null) {
			fn.invoke(this, memento);
		} else {
			throw new UnsupportedOperationException("setMemento (com.evrinix.useful.logback.pii-scrubber/-setMemento not defined?)");
		}
	}

	/**
	 * Runs the JsonLayout constructor first, then requires -init and calls it with no arguments.
	 * The result is read with RT.nth, so it must be indexable; element 1 becomes state. A missing
	 * -init makes construction throw UnsupportedOperationException.
	 */
	public PiiScrubber() {
		super();
		Object fn = initVar.isBound() ? initVar.get() : null;
		if (fn == null) {
			throw new UnsupportedOperationException("com.evrinix.useful.logback.pii-scrubber/-init not defined");
		}
		Object init = ((IFn) fn).invoke();
		RT.nth(init, 0);
		this.state = RT.nth(init, 1);
	}

	/**
	 * Takes Object so a Clojure caller needs no type hint; the cast throws ClassCastException for
	 * anything that is not an ILoggingEvent.
	 */
	public String superDoLayout(Object e) {
		return super.doLayout((ILoggingEvent) e);
	}

	/**
	 * Applies -main to the arguments as a sequence; RT.seq of an empty array is nil, so the
	 * function is then called with no arguments. Without -main the call throws.
	 */
	public static void main(String[] args) {
		IFn fn = (IFn) (mainVar.isBound() ? mainVar.get() : null);
		if (fn != null) {
			fn.applyTo(RT.seq(args));
		} else {
			throw new UnsupportedOperationException("com.evrinix.useful.logback.pii-scrubber/-main not defined");
		}
	}
}
