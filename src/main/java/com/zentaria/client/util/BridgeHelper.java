/*
 * Packs a Java argument array into a ClientBridgeCommand as flat named parameters, and turns
 * NException trees from the server back into local runtime exceptions. addArguments asks
 * getArgumentType for a type name per argument, writes it beside the value, and converts arrays
 * the command cannot carry into string arrays. convertException walks the NException recursively,
 * converting the cause first and each suppressed exception afterwards, so the whole chain is
 * rebuilt with one localized flag.
 */
package com.zentaria.client.util;

import com.zentaria.client.interfaces.ClientBridgeCommand;
import com.zentaria.communication.ndata.NApplicationMethodError;
import com.zentaria.communication.ndata.NException;
import com.zentaria.communication.ndata.NExceptionMessage;
import com.zentaria.communication.ndata.NLicenseException;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.LicenseException;
import com.zentaria.util.exceptions.ServerMethodException;
import com.zentaria.util.exceptions.UnexpectedServerException;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.FlStringUtil;

import java.lang.reflect.Array;
import java.util.List;

public class BridgeHelper
{

  /**
   * Writes ArgumentCount, then an ArgumentType_i and ArgumentValue_i pair per argument in argument
   * order; a null args array gives a count of zero and no pairs.
   */
  public static void addArguments(ClientBridgeCommand command, Object[] args)
  {
    int nArgs = 0;
    if (args != null)
      nArgs = args.length;
    command.addParameter("ArgumentCount", nArgs);
    for (int i = 0; i < nArgs; i++)
    {
      // A null element or a class outside getArgumentType's table throws here, leaving the pairs
      // already added for earlier arguments in the command.
      String stype = getArgumentType(args[i]);
      command.addParameter("ArgumentType_" + i, stype);
      if (stype.equals("Int32[][]"))
      {
        // This argument must be handled specially, since ClientBridgeCommand
        // does not support two dimensional arrays.
        Object[] iargs = (Object[])args[i];
        // Matches both int[][] and Integer[][]; rows are read through Array so either element kind
        // works.
        String[] sargs = new String[iargs.length];
        for (int s = 0; s < iargs.length; s++)
        {
          // Convert to string, but add the length (= number of columns) before the values.
          StringBuilder sb = new StringBuilder();
          sb.append(Array.getLength(iargs[s]));
          for (int h = 0; h < Array.getLength(iargs[s]); h++)
            sb.append(' ').append(Array.get(iargs[s], h));
          // For a row {4, 7} this gives "2 4 7"; an empty row gives "0".
          sargs[s] = sb.toString();
        }
        command.addParameter("ArgumentValue_" + i, sargs);
      } else if (stype.equals("String[][]")) {
        String[][] sargs = 
          (String[][])args[i];
        command.addParameter("ArgumentValue_" + i, sargs);
      } else if (args[i] instanceof Object[]) {
        // This argument must be handled specially, since ClientBridgeCommand
        // does not support converting array types to string.
        Object[] oargs = (Object[])args[i];
        String[] sargs = new String[oargs.length];
        for (int s = 0; s < oargs.length; s++)
        {
          // A null element throws NullPointerException here.
          sargs[s] = oargs[s].toString();
        }
        command.addParameter("ArgumentValue_" + i, sargs);
      } else if (stype.equals("Double[]")) {
        // This argument must be handled specially, since ClientBridgeCommand
        // does not support converting double array to string array.
        double[] dargs = (double[])args[i];
        String[] sargs = new String[dargs.length];
        for (int s = 0; s < dargs.length; s++)
        {
          sargs[s] = Double.toString(dargs[s]);
        }
        command.addParameter("ArgumentValue_" + i, sargs);
      } else if (stype.equals("Single[]")) {
        // This argument must be handled specially, since ClientBridgeCommand
        // does not support converting float array to string array.
        float[] fargs = (float[])args[i];
        String[] sargs = new String[fargs.length];
        for (int s = 0; s < fargs.length; s++)
        {
          sargs[s] = Float.toString(fargs[s]);
        }
        command.addParameter("ArgumentValue_" + i, sargs);
      } else if (stype.equals("Int32[]")) {
        // This argument must be handled specially, since ClientBridgeCommand
        // does not support converting int array to string array.
        int[] iargs = (int[])args[i];
        String[] sargs = new String[iargs.length];
        for (int s = 0; s < iargs.length; s++)
        {
          sargs[s] = Integer.toString(iargs[s]);
        }
        command.addParameter("ArgumentValue_" + i, sargs);
      } else {
        // Scalars (String, Boolean, Double, Float, Integer) are sent as their toString text.
        command.addParameter("ArgumentValue_" + i, args[i].toString());
      }
    }
  }

  /**
   * Boxed and primitive array forms map to one name, e.g. both "[I" and "[Ljava.lang.Integer;"
   * give "Int32[]".
   */
  private static String getArgumentType(Object arg)
  {
    String type = arg.getClass().getName();
    if (type.equals("java.lang.String"))
      return "String";
    else if (type.equals("[Ljava.lang.String;"))
      return "String[]";
    else if (type.equals("java.lang.Boolean"))
      return "Boolean";
    else if (type.equals("[Ljava.lang.Boolean;"))
      return "Boolean[]";
    else if (type.equals("java.lang.Double") || type.equals("D"))
      return "Double";
    else if (type.equals("[Ljava.lang.Double;") || type.equals("[D"))
      return "Double[]";
    else if (type.equals("java.lang.Float") || type.equals("F"))
      return "Single";
    else if (type.equals("[Ljava.lang.Float;") || type.equals("[F"))
      return "Single[]";
    else if (type.equals("java.lang.Integer") || type.equals("I"))
      return "Int32";
    else if (type.equals("[Ljava.lang.Integer;") || type.equals("[I"))
      return "Int32[]";
    else if (type.equals("[[Ljava.lang.String;"))
      return "String[][]";
    else if (type.equals("[[Ljava.lang.Integer;") || type.equals("[[I"))
      return "Int32[][]";
    else throw new RuntimeException(
      "Unsupported argument type for ClientBridgeCommand: '" + type + "'.");
  }


  /**
   * Method to convert an NException received from the server to a RuntimeException.
   * 
   * @param me A NException.
   * @param localized True if the exception already is localized.
   * @return The converted RuntimeException.
   */
  public static RuntimeException convertException(NException me, boolean localized)
  {
    RuntimeException ret = null;
    RuntimeException cause = null;
    // The cause is converted first so it can be handed to the new exception's constructor or
    // attached with initCause.
    if (me.cause != null)
      cause = convertException(me.cause, localized);

    // The new exception takes this trace instead of the one filled in where it is constructed
    // here.
    StackTraceElement[] stackTrace = me.getStackTrace();

    // Errors flagged zentariaError become FlException subtypes carrying the message list; the
    // casts below require LicenseException and ServerMethodException to extend FlException.
    if (me.zentariaError)
    {
      if(me instanceof NLicenseException)
      {
        String[] details =  ((NLicenseException)me).details;
        // Non-null details collapse into one element joined by newlines, e.g. {"a", "b"} becomes
        // {"a\nb"}; null details stay null.
        if(details != null)
        {
          details = new String[1];
          details[0] =  FlStringUtil.join(((NLicenseException)me).details, "\n");
        }

        ret = new LicenseException(me.messageResource, details, cause);
      }
      else if (me.applicationMethodErrors != null && me.applicationMethodErrors.size()>0)
        ret = new ServerMethodException(me.messageResource, cause);
      else
        ret = new FlException(me.messageResource, cause);

      ((FlException)ret).clearMessages();
     
      // The constructor's message was cleared just above, so the list holds only the server's
      // messages with their parameter pairs, in server order.
      for (int ix=0; ix<me.messageList.size(); ix++)
      {
        ((FlException)ret).appendMessage(me.messageList.get(ix).message, 
                                                  me.messageList.get(ix).parameterPairs);      
      }

      ((FlException)ret).setStackTrace(stackTrace);
      ((FlException)ret).setForceClose( me.forceClose );
      ((FlException)ret).setServerClass( me.serverFlExceptionClass );
      ((FlException)ret).setLocalized(true);
      if(me.messageUrl!=null)
      {
        ((FlException)ret).setMessageUrlText(me.messageUrl);
        
      }
      // Each application method error adds its node and line to the exception.
      if(ret instanceof ServerMethodException)
        for (NApplicationMethodError ame : me.applicationMethodErrors)
        {
          ((ServerMethodException)ret).addInfo(ame.node, ame.line);
        }
    }
    else
    {
      String message;
      // The out-of-memory text is prefixed only when the caller says the message is not yet
      // localized.
      if (me.outOfMemory && !localized)
        message = 
            FlLocale.getErrorString("Out_of_memory_on_server")
                    + "\n" + me.message;
      else
        message = me.message;
      
      ret = new UnexpectedServerException(message, me.hasLogFile, me.outOfMemory);
      ret.setStackTrace(stackTrace);
      if(cause!=null)
        ret.initCause(cause);
    }

    // Suppressed exceptions are converted recursively with the same localized flag and added in
    // list order.
    if (me.suppressedExceptions != null)
    {
      for (NException e : me.suppressedExceptions)
      {
        ret.addSuppressed(convertException(e, localized));
      }
    }

    return ret;


  }
}
