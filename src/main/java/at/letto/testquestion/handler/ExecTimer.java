/*
 * Runs a public method, chosen by name, on a given object through reflection under a time limit,
 * and returns its result or null. execWithTimer packs the object, the method name and the argument
 * array into one array, which TimerCall.callMethode hands to an anonymous CallAdapter. The adapter
 * unpacks that array, finds the method from the arguments' runtime classes and invokes it. The
 * status of the TimerCall result decides the outcome, and every status other than OK is reported
 * through Msg.err.
 */
package at.letto.testquestion.handler;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.tools.threads.CallAdapter;
import at.letto.tools.threads.TimerCall;

import daten.database.Question;

import java.lang.reflect.Method;

import letto.components.Msg;

/**
 * Hilfsklasse um Methoden mit Timeouts auszuführen
 */

public class ExecTimer {

     /**
     * führt mit Hilfe von Java-Reflections eine Methode eines Objekts aus
     * @param handler   =   das Objekt das eine bestimmte Methode ausführen soll
     * @param timeoutms =   die Zeit nach der der Vorgang abgebrochen wird und null zurückgegeben wird
     * @param methodName =  der Methodename der ausgeführt werden soll
     * @param obj sind die Parameter der Methode
     * @return Das Ergebnis mit dem berechneten Ergebnis oder null
     */
    static public Object execWithTimer(Object handler, int timeoutms, String methodName, Object... obj) {
        TimerCall.CallResult ret = TimerCall.callMethode(new CallAdapter() {

            // The arguments are kept as fields so that getMethodeName and getMethodeInfo can
            // report them; until callMethode runs, these fields hold their initial values.
            Object handler = null;
            String methodName = "";
            Object[] params = new Object[]{};

            @Override
            public Object callMethode(Object... objects) {

                // objects is the array built at the call below, so index 2 is the whole varargs
                // array obj, not a single argument.
                handler = objects[0];
                methodName = (String) objects[1];
                params = (Object[]) objects[2];

                if (handler == null) return null;
                try {
                    Method method = null;
                    if (params != null && params.length > 0) {
                        // getMethod matches declared parameter types exactly, so a parameter
                        // declared as int, as a superclass or as an interface is not found from an
                        // Integer or subclass argument. A null argument makes getClass throw, and
                        // the outer catch turns that into null.
                        Class[] cArg = new Class[params.length];
                        int i = 0;
                        for (Object p : params) cArg[i++] = p.getClass();
                        try {
                            // zuerst nach Question suchen
                            method = handler.getClass().getMethod(methodName, cArg);
                        } catch (Exception e) {
                            // nach LettoQuestion suchen
                            for (int j = 0; j < cArg.length; j++)
                                if (cArg[j] == Question.class) cArg[j] = LettoQuestion.class;
                            // This second lookup uses LettoQuestion in place of each Question
                            // parameter; if it also fails, the outer catch logs the error and
                            // returns null.
                            method = handler.getClass().getMethod(methodName, cArg);
                        }
                    } else method = handler.getClass().getMethod(methodName);
                    if (method != null) {
                        Class<?> retType = method.getReturnType();
                        // A void method also yields null, so callers cannot tell it apart from a
                        // failed call by the return value.
                        if (retType == void.class) {
                            method.invoke(handler, params);
                            return null;
                        }
                        return method.invoke(handler, params);
                    }
                } catch (Exception e) {
                    // invoke wraps exceptions from the target in InvocationTargetException; a
                    // cause with the message "Abbruch" is rethrown so the abort leaves callMethode
                    // instead of being logged and turned into null.
                    if (e.getCause() != null && "Abbruch".equals(e.getCause().getMessage())) throw new RuntimeException("Abbruch");
                    Msg.err("Methode " + methodName + " konnte nicht aufgerufen werden", e.getMessage());
                    return null;
                }
                return null;
            }

            @Override
            public String getMethodeName() {
                return "ExecTimer.execWithTimer-" + (handler != null ? handler.getClass() + "." + methodName : "");
            }

            @Override
            public String getMethodeInfo() {
                // Reports the argument count, for example "2-Parameter".
                return params.length + "-Parameter";
            }
        }, timeoutms, new Object[]{handler, methodName, obj});
        // Only OK yields the method result; every other status returns null.
        if (ret.status == TimerCall.RESULT.OK) return ret.getResult();
        if (ret.status == TimerCall.RESULT.TIMEOUT)
            Msg.err("Timeout bei der Ergebnisberechnung!", "");
        else if (ret.status == TimerCall.RESULT.TIMEOUTKILLED)
            Msg.err("Timeout bei der Ergebnisberechnung bei dem der Task brutal gekilled wurde!", "");
        else if (ret.status == TimerCall.RESULT.ZOMBIE)
            Msg.err("Timeout beim der Ergebnisberechnung bei dem der Task als Zombie hängenblieb!", "");
        else if (ret.status == TimerCall.RESULT.RUNTIMEEXCEPTION) {
            ret.getRuntimeException().printStackTrace();
            Msg.err("Runtime-Exception", ret.getRuntimeException().getStackTrace().toString());
        } else if (ret.status == TimerCall.RESULT.EXCEPTION) {
            ret.getException().printStackTrace();
            Msg.err("Exception", ret.getException().getStackTrace().toString());
        } else if (ret.status == TimerCall.RESULT.ERROR) {
            Msg.err("undefinierter Error bei der Berechnung!", ret.getError().toString());
        } else {
            Msg.err("undefinierter Error bei der Berechnung!", "");
        }
        return null;
    }

}
