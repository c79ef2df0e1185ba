/*
 * Turns exceptions that reach a controller into problem responses whose detail is the exception's
 * message. A missing element gives 404, a refused argument 400 and an illegal state 409. Failed
 * bean validation on a request body gives 400 and lists each field error.
 */
package bg.market.notification.controller;

import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Hands the service's own messages to the caller. Left to the error page, they would come back as
 * 403, since the stateless security chain does not authenticate the error dispatch.
 */
@RestControllerAdvice
public class ApiExceptionHandler {

    @ExceptionHandler(NoSuchElementException.class)
    public ProblemDetail notFound(NoSuchElementException e) {
        return ProblemDetail.forStatusAndDetail(HttpStatus.NOT_FOUND, e.getMessage());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ProblemDetail refused(IllegalArgumentException e) {
        return ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, e.getMessage());
    }

    /**
     * The API tests expect 409 from this handler when a stored row, of a type this build does not
     * know, is acted on.
     */
    @ExceptionHandler(IllegalStateException.class)
    public ProblemDetail newerVersion(IllegalStateException e) {
        return ProblemDetail.forStatusAndDetail(HttpStatus.CONFLICT, e.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ProblemDetail invalid(MethodArgumentNotValidException e) {
        // Every field error becomes "field: message" and the errors are joined with "; ", so a
        // body failing only on days gives a detail that starts with "days:". That prefix is what
        // the tests match.
        return ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, e.getBindingResult().getFieldErrors().stream()
                .map(error -> error.getField() + ": " + error.getDefaultMessage())
                .collect(Collectors.joining("; ")));
    }
}
