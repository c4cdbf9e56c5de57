package com.jc.wm.appdynamics.agent;

/**
 * Reads and writes the correlation id in published documents and JMS messages. The key names here
 * must agree between the writer and the reader.
 */
public class TriggerTools {
  public static final String PUB_ENV_ATTRIB_TRACE_ID = "transactionId";

  // Scan for the transaction id in the pipeline
  protected static String getCorrelationIdFromPipeline(IDataExtractor extractor, Object pipeline) {

    // First retrieve the JMSMessage if present
    Object msg = extractor.getAttribute(pipeline, "JMSMessage");

    // When a JMSMessage is present, its properties decide the result, even if that result is null.
    // The payload scan is skipped.
    if (msg != null) {
      return getTransactionIdInJMSMessage(extractor, msg);
    }

    Object c = extractor.getCursor(pipeline);
    String id = null;

    // No JMS message, search the payload one by one

    do {
      // Reads the first entry before testing hasMoreData, then stops at the first document whose
      // _env holds a transactionId. Returns null if no document has one.
      id = getTransactionIdInMessagingEnvelope(extractor, extractor.next(c));
    } while (id == null && extractor.hasMoreData(c));

    extractor.destroyCursor(c);

    return id;
  }

  // Update or insert the Transaction Id in the _env document
  public static final void updatePublishDocWithCorrelationId(IDataExtractor extractor, Object publishDocument,
      String correlationId) {
    // write transaction Id to the publish doc
    Object env = extractor.getAttribute(publishDocument, "_env");
    // Creates _env only when it is absent, so other envelope entries are kept. Any existing
    // transactionId is overwritten.
    if (env == null) {
      env = extractor.create();
      extractor.putAttribute(publishDocument, "_env", env);
    }
    extractor.putAttribute(env, PUB_ENV_ATTRIB_TRACE_ID, correlationId);
  }

  public static final void updateJMSPublishDocWithCorrelationId(IDataExtractor extractor, Object publishDocument,
      String correlationId) {
    // Modify for JMS
    Object env = extractor.getAttribute(publishDocument, "properties");
    if (env == null) {
      env = extractor.create();
      extractor.putAttribute(publishDocument, "properties", env);
    }
    extractor.putAttribute(env, "singularityheader", correlationId);
  }

  // Get the trace Id if in the _env document
  private static final String getTransactionIdInMessagingEnvelope(IDataExtractor extractor, Object doc) {

    Object env = extractor.getAttribute(doc, "_env");

    if (env != null) {
      // A value that is not a String throws ClassCastException here.
      return (String) extractor.getAttribute(env, PUB_ENV_ATTRIB_TRACE_ID);
    }
    return null;
  }

  // Get the singularityHeader if in the properties document
  private static final String getTransactionIdInJMSMessage(IDataExtractor extractor, Object doc) {

    Object env = extractor.getAttribute(doc, "properties");
    if (env != null) {
      return (String) extractor.getAttribute(env, "singularityheader");
    }
    return null;
  }

}
