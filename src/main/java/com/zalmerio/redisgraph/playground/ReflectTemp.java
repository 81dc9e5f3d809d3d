/*
 * Looks up, by reflection, the nested PredicateCypherWriter class of the jcypher CypherWriter and
 * its declared getOperatorSymbol(Operator) method. It then calls that method through getMyMethod
 * on a new instance and discards the result.
 */
package com.zalmerio.redisgraph.playground;

import iot.jcypher.query.ast.predicate.BooleanOp;
import iot.jcypher.query.writer.CypherWriter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectTemp extends CypherWriter {

	public static void main(String[] args) {
		Class<?>[] declaredClasses = CypherWriter.class.getDeclaredClasses();
		Class<?> c = null;
		for (int i = 0; i < declaredClasses.length; i++) {
			if (declaredClasses[i].getSimpleName().equals("PredicateCypherWriter")) {
				c = declaredClasses[i];
				break;
			}
		}
		Method getOperatorSymbol;
		if (c != null) {
			System.out.println("");
			try {
				// Every checked exception from the lookup or the call is printed and swallowed.
				getOperatorSymbol = c.getDeclaredMethod("getOperatorSymbol", BooleanOp.Operator.class);
				getMyMethod(c, getOperatorSymbol, BooleanOp.Operator.ENDS_WITH);

				getOperatorSymbol = ReflectTemp.class.getDeclaredMethod("getMyMethod", Class.class, Method.class, BooleanOp.Operator.class);

			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		
		System.out.println("");
	}

	/**
	 * NOT_EQUALS returns "!=" without reflection; any other operator invokes the method with
	 * ENDS_WITH, whatever operator was passed.
	 */
	private static Object getMyMethod(Class<?> c, Method getOperatorSymbol, BooleanOp.Operator operator)
			throws IllegalAccessException, InvocationTargetException, InstantiationException {
		if (operator == BooleanOp.Operator.NOT_EQUALS) {
			return "!=";
		}
		// c.newInstance needs a no-argument constructor that this class can reach.
		return getOperatorSymbol.invoke(c.newInstance(), BooleanOp.Operator.ENDS_WITH);
	}
}
