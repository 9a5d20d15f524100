package com.ralvivan.iot.support.device2;

/**
 * 检查对象状态合法性用
 */
public final class Preconditions {
	/**
	 * Static helpers only; the class is never instantiated.
	 */
	private Preconditions() {
	}

	/**
	 * Ensures the truth of an expression involving one or more parameters to
	 * the calling method.
	 * 
	 * @param expression
	 *            a boolean expression
	 * @throws IllegalArgumentException
	 *             if {@code expression} is false
	 */
	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Ensures the truth of an expression involving one or more parameters to
	 * the calling method.
	 * 
	 * @param expression
	 *            a boolean expression
	 * @param errorMessage
	 *            the exception message to use if the check fails; will be
	 *            converted to a string using {@link String#valueOf(Object)}
	 * @throws IllegalArgumentException
	 *             if {@code expression} is false
	 */
	@SuppressWarnings("unused")
	public static void checkArgument(boolean expression,
			@ErrorMessage Object errorMessage) {
		if (!expression) {
			throw new IllegalArgumentException(String.valueOf(errorMessage));
		}
	}

	/**
	 * Ensures the truth of an expression involving one or more parameters to
	 * the calling method.
	 * 
	 * @param expression
	 *            a boolean expression
	 * @param errorMessageTemplate
	 *            a template for the exception message should the check fail.
	 *            The message is formed by replacing each {@code %s} placeholder
	 *            in the template with an argument. These are matched by
	 *            position - the first {@code %s} gets {@code errorMessageArgs[0]}
	 *            , etc. Unmatched arguments will be appended to the formatted
	 *            message in square braces. Unmatched placeholders will be left
	 *            as-is.
	 * @param errorMessageArgs
	 *            the arguments to be substituted into the message template.
	 *            Arguments are converted to strings using
	 *            {@link String#valueOf(Object)}.
	 * @throws IllegalArgumentException
	 *             if {@code expression} is false
	 * @throws NullPointerException
	 *             if the check fails and {@code errorMessageArgs} is null
	 */
	public static void checkArgument(boolean expression,
			@MessageTemplate String errorMessageTemplate,
			@MessageArgs Object... errorMessageArgs) {
		if (!expression) {
			throw new IllegalArgumentException(format(errorMessageTemplate,
					errorMessageArgs));
		}
	}

	/**
	 * Ensures the truth of an expression involving the state of the calling
	 * instance, but not involving any parameters to the calling method.
	 * 
	 * @param expression
	 *            a boolean expression
	 * @throws IllegalStateException
	 *             if {@code expression} is false
	 */
	public static void checkState(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Ensures the truth of an expression involving the state of the calling
	 * instance, but not involving any parameters to the calling method.
	 * 
	 * @param expression
	 *            a boolean expression
	 * @param errorMessage
	 *            the exception message to use if the check fails; will be
	 *            converted to a string using {@link String#valueOf(Object)}
	 * @throws IllegalStateException
	 *             if {@code expression} is false
	 */
	@SuppressWarnings("unused")
	public static void checkState(boolean expression,
			@ErrorMessage Object errorMessage) {
		if (!expression) {
			throw new IllegalStateException(String.valueOf(errorMessage));
		}
	}

	/**
	 * Ensures the truth of an expression involving the state of the calling
	 * instance, but not involving any parameters to the calling method.
	 * 
	 * @param expression
	 *            a boolean expression
	 * @param errorMessageTemplate
	 *            a template for the exception message should the check fail.
	 *            The message is formed by replacing each {@code %s} placeholder
	 *            in the template with an argument. These are matched by
	 *            position - the first {@code %s} gets {@code errorMessageArgs[0]}
	 *            , etc. Unmatched arguments will be appended to the formatted
	 *            message in square braces. Unmatched placeholders will be left
	 *            as-is.
	 * @param errorMessageArgs
	 *            the arguments to be substituted into the message template.
	 *            Arguments are converted to strings using
	 *            {@link String#valueOf(Object)}.
	 * @throws IllegalStateException
	 *             if {@code expression} is false
	 * @throws NullPointerException
	 *             if the check fails and {@code errorMessageArgs} is null
	 */
	public static void checkState(boolean expression,
			@MessageTemplate String errorMessageTemplate,
			@MessageArgs Object... errorMessageArgs) {
		if (!expression) {
			throw new IllegalStateException(format(errorMessageTemplate,
					errorMessageArgs));
		}
	}

	/**
	 * Ensures that an object reference passed as a parameter to the calling
	 * method is not null.
	 * 
	 * @param reference
	 *            an object reference
	 * @return the non-null reference that was validated
	 * @throws NullPointerException
	 *             if {@code reference} is null
	 */
	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}

	/**
	 * Ensures that an object reference passed as a parameter to the calling
	 * method is not null.
	 * 
	 * @param reference
	 *            an object reference
	 * @param errorMessage
	 *            the exception message to use if the check fails; will be
	 *            converted to a string using {@link String#valueOf(Object)}
	 * @return the non-null reference that was validated
	 * @throws NullPointerException
	 *             if {@code reference} is null
	 */
	public static <T> T checkNotNull(T reference,
			@ErrorMessage Object errorMessage) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(errorMessage));
		}
		return reference;
	}

	/**
	 * Ensures that an object reference passed as a parameter to the calling
	 * method is not null.
	 * 
	 * @param reference
	 *            an object reference
	 * @param errorMessageTemplate
	 *            a template for the exception message should the check fail.
	 *            The message is formed by replacing each {@code %s} placeholder
	 *            in the template with an argument. These are matched by
	 *            position - the first {@code %s} gets {@code errorMessageArgs[0]}
	 *            , etc. Unmatched arguments will be appended to the formatted
	 *            message in square braces. Unmatched placeholders will be left
	 *            as-is.
	 * @param errorMessageArgs
	 *            the arguments to be substituted into the message template.
	 *            Arguments are converted to strings using
	 *            {@link String#valueOf(Object)}.
	 * @return the non-null reference that was validated
	 * @throws NullPointerException
	 *             if {@code reference} is null
	 */
	public static <T> T checkNotNull(T reference,
			@MessageTemplate String errorMessageTemplate,
			@MessageArgs Object... errorMessageArgs) {
		if (reference == null) {
			throw new NullPointerException(format(errorMessageTemplate,
					errorMessageArgs));
		}
		return reference;
	}

	/**
	 * Ensures that {@code index} specifies a valid <i>element</i> in an array,
	 * list or string of size {@code size}. An element index may range from zero
	 *, inclusive, to {@code size}, exclusive.
	 *
	 * @param index
	 *            a user-supplied index identifying an element of an array, list
	 *            or string
	 * @param size
	 *            the size of that array, list or string
	 * @return the value of {@code index}
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is negative or is not less than {@code size}
	 * @throws IllegalArgumentException
	 *             if {@code size} is negative
	 */
	public static int checkIndex(int index, int size) {
		return checkIndex(index, size, "index");
	}

	/**
	 * Ensures that {@code index} specifies a valid <i>element</i> in an array,
	 * list or string of size {@code size}. An element index may range from zero
	 * , inclusive, to {@code size}, exclusive.
	 *
	 * @param index
	 *            a user-supplied index identifying an element of an array, list
	 *            or string
	 * @param size
	 *            the size of that array, list or string
	 * @param desc
	 *            the text to use to describe this index in an error message
	 * @return the value of {@code index}
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is negative or is not less than {@code size}
	 * @throws IllegalArgumentException
	 *             if {@code size} is negative
	 */
	public static int checkIndex(int index, int size,
			@ErrorMessage String desc) {
		// A negative size also fails here because no index can satisfy index < size;
		// badIndexMessage then turns that case into an IllegalArgumentException instead.
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(badIndexMessage(index, size,
					desc));
		}
		return index;
	}
	private static String badIndexMessage(int index, int size,
			@ErrorMessage String desc) {
		// The index is tested before size, so a negative index with a negative size is reported as
		// an index error rather than a size error.
		if (index < 0) {
			return format("%s (%s) must not be negative", desc, index);
		} else if (size < 0) {
			// This throws instead of returning a message, so the caller's
			// IndexOutOfBoundsException is never built for a negative size.
			throw new IllegalArgumentException("negative size: " + size);
		} else { // index >= size
			return format("%s (%s) must be less than size (%s)", desc, index,
					size);
		}
	}

	/**
	 * Ensures that {@code index} specifies a valid <i>position</i> in an array,
	 * list or string of size {@code size}. A position index may range from zero
	 * to {@code size}, inclusive.
	 *
	 * @param index
	 *            a user-supplied index identifying a position in an array, list
	 *            or string
	 * @param size
	 *            the size of that array, list or string
	 * @return the value of {@code index}
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is negative or is greater than {@code size}
	 * @throws IllegalArgumentException
	 *             if {@code size} is negative
	 */
	public static int checkPositionIndex(int index, int size) {
		return checkPositionIndex(index, size, "index");
	}

	/**
	 * Ensures that {@code index} specifies a valid <i>position</i> in an array,
	 * list or string of size {@code size}. A position index may range from zero
	 * to {@code size}, inclusive.
	 *
	 * @param index
	 *            a user-supplied index identifying a position in an array, list
	 *            or string
	 * @param size
	 *            the size of that array, list or string
	 * @param desc
	 *            the text to use to describe this index in an error message
	 * @return the value of {@code index}
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is negative or is greater than {@code size}
	 * @throws IllegalArgumentException
	 *             if {@code size} is negative
	 */
	public static int checkPositionIndex(int index, int size,
			@ErrorMessage String desc) {
		// Position indexes may equal size, for example index 3 with size 3, because they name a
		// boundary between elements rather than an element.
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException(badPositionIndexMessage(index,
					size, desc));
		}
		return index;
	}
	private static String badPositionIndexMessage(int index, int size,
			@ErrorMessage String desc) {
		if (index < 0) {
			return format("%s (%s) must not be negative", desc, index);
		} else if (size < 0) {
			throw new IllegalArgumentException("negative size: " + size);
		} else { // index > size
			return format("%s (%s) must not be greater than size (%s)", desc,
					index, size);
		}
	}

	/**
	 * Ensures that {@code start} and {@code end} specify valid <i>positions</i>
	 * in an array, list or string of size {@code size}, and are in order. A
	 * position index may range from zero to {@code size}, inclusive.
	 *
	 * @param start
	 *            a user-supplied index identifying a starting position in an
	 *            array, list or string
	 * @param end
	 *            a user-supplied index identifying a ending position in an
	 *            array, list or string
	 * @param size
	 *            the size of that array, list or string
	 * @throws IndexOutOfBoundsException
	 *             if either index is negative or is greater than {@code size},
	 *             or if {@code end} is less than {@code start}
	 * @throws IllegalArgumentException
	 *             if {@code size} is negative
	 */
	public static void checkPositionIndexes(int start, int end, int size) {
		// The test covers every case: start above size implies either end < start or end > size,
		// so both indexes are bounded.
		if (start < 0 || end < start || end > size) {
			throw new IndexOutOfBoundsException(badPositionIndexesMessage(start,
					end, size));
		}
	}
	private static String badPositionIndexesMessage(int start, int end, int size) {
		// Out-of-range start is reported before out-of-range end; only when both are in range is
		// the order complaint produced.
		if (start < 0 || start > size) {
			return badPositionIndexMessage(start, size, "start index");
		}
		if (end < 0 || end > size) {
			return badPositionIndexMessage(end, size, "end index");
		}
		// end < start
		return format(
				"end index (%s) must not be less than start index (%s)",
				end, start);
	}

	/**
	 * Only the literal %s is recognised; other format specifiers are copied as they are.
	 */
	static String format(String template, Object... args) {
		// A null template is formatted as the text "null" instead of throwing.
		template = String.valueOf(template); // null -> "null"

		// start substituting the arguments into the '%s' placeholders
		StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
		int templateStart = 0;
		int i = 0;
		// Stops at the first of running out of arguments or running out of placeholders.
		while (i < args.length) {
			int placeholderStart = template.indexOf("%s", templateStart);
			if (placeholderStart == -1) {
				break;
			}
			builder.append(template.substring(templateStart, placeholderStart));
			builder.append(args[i++]);
			// Skips the two characters of %s so the search resumes after the substituted
			// placeholder.
			templateStart = placeholderStart + 2;
		}
		builder.append(template.substring(templateStart));

		// if we run out of placeholders, append the extra args in square braces
		if (i < args.length) {
			builder.append(" [");
			builder.append(args[i++]);
			while (i < args.length) {
				builder.append(", ");
				builder.append(args[i++]);
			}
			builder.append(']');
		}

		return builder.toString();
	}

	@interface ErrorMessage {
	}

	@interface MessageTemplate {
	}

	@interface MessageArgs {
	}

}
