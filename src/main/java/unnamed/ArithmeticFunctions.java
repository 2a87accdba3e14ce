/*
 * Evaluates arithmetic operators on parsed expression arguments and registers each operator it
 * handles in the inherited names list. evaluate() maps the function string to an
 * ExpressionOperator, checks the argument count, resolves each argument through the
 * EvaluationContext and returns a new Value. Operators it does not match fall through to
 * unknownFunction().
 */
package unnamed;

import java.util.List;

public final class ArithmeticFunctions extends FunctionBase {

  public ArithmeticFunctions() {
    names.add(ExpressionOperator.ADD);
    names.add(ExpressionOperator.DIVIDE);
    names.add(ExpressionOperator.MODULUS);
    names.add(ExpressionOperator.MULTIPLY);
    names.add(ExpressionOperator.NEGATE);
    names.add(ExpressionOperator.POST_DECREMENT);
    names.add(ExpressionOperator.POST_INCREMENT);
    names.add(ExpressionOperator.PRE_DECREMENT);
    names.add(ExpressionOperator.PRE_INCREMENT);
    names.add(ExpressionOperator.SUBTRACT);
  }

  @Override
  public final Value evaluate(String function, EvaluationContext context, List arguments) {
    double x;
    double y;

    switch (ArgumentChecks.parseOperator(function)) {
      case ADD: {
        ArgumentChecks.checkOperands(ExpressionOperator.ADD, 0x2, arguments);
        Value left = context.resolve((Value) arguments.get(0x0));
        Value right = context.resolve((Value) arguments.get(0x1));
        // If either side is undefined or a string, + concatenates the getString() results, so a
        // string and a number yield text rather than a sum.
        if (left instanceof UndefinedValue || left instanceof StringValue ||
            right instanceof UndefinedValue || right instanceof StringValue) {
          return new StringValue(left.getString() + right.getString());
        } else {
          x = left.getNumber();
          y = right.getNumber();
          return new NumberValue(x + y);
        }
      }
      case DIVIDE: {
        ArgumentChecks.checkOperands(ExpressionOperator.DIVIDE, 0x2, arguments);
        x = context.resolve((Value) arguments.get(0x0)).getNumber();
        y = context.resolve((Value) arguments.get(0x1)).getNumber();
        // Plain double division: a zero divisor gives an infinity or NaN rather than an exception.
        return new NumberValue(x / y);
      }
      case MODULUS: {
        ArgumentChecks.checkOperands(ExpressionOperator.MODULUS, 0x2, arguments);
        x = context.resolve((Value) arguments.get(0x0)).getNumber();
        y = context.resolve((Value) arguments.get(0x1)).getNumber();
        // Java double remainder, so a zero divisor gives NaN.
        return new NumberValue(x % y);
      }
      case MULTIPLY: {
        ArgumentChecks.checkOperands(ExpressionOperator.MULTIPLY, 0x2, arguments);
        x = context.resolve((Value) arguments.get(0x0)).getNumber();
        y = context.resolve((Value) arguments.get(0x1)).getNumber();
        return new NumberValue(x * y);
      }
      case NEGATE: {
        ArgumentChecks.checkOperands(ExpressionOperator.NEGATE, 1, arguments);
        Value value = context.resolve((Value) arguments.get(0x0));
        // Negates by multiplying by -1, so 4 becomes -4 and 0 becomes -0.0.
        return new NumberValue(value.getNumber() * -0x1);
      }
      case POST_DECREMENT:
      case POST_INCREMENT: {
        // Uses the plain argument-count check with two arguments. Both are resolved, but only the
        // first resolved value is returned and the second's result is discarded.
        ArgumentChecks.checkArgumentCount(function, 2, arguments);
        Value next = context.resolve((Value) arguments.get(0x0));
        context.resolve((Value) arguments.get(0x1));
        return next;
      }
      case PRE_DECREMENT:
      case PRE_INCREMENT: {
        ArgumentChecks.checkArgumentCount(function, 1, arguments);
        // Returns the single resolved argument unchanged; no arithmetic happens in this branch.
        return context.resolve((Value) arguments.get(0x0));
      }
      case SUBTRACT: {
        ArgumentChecks.checkOperands(ExpressionOperator.SUBTRACT, 0x2, arguments);
        Value left = context.resolve((Value) arguments.get(0x0));
        Value right = context.resolve((Value) arguments.get(0x1));
        // Subtraction adds the negated right side, so 5 and 3 give 5 + (-3) = 2.
        Value temp = new NumberValue(right.getNumber() * -0x1);
        return new NumberValue(left.getNumber() + temp.getNumber());
      }
    }
    return super.unknownFunction(function);
  }
}
