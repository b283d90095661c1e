package iaik.smime.ess;

/**
 * This exception is thrown when an MLExpansionHistory would contain more than
 * UB_ML_EXPANSION_HISTORY MLData entries.
 */
public class MLExpansionHistoryOverflowException extends ESSRuntimeException {

  /**
   * Array of exceeding mlData parameters.
   */
  private MLData[] mlDataList;

  /**
   * Creates an MLExpansionHistoryOverflowException with the given message.
   * 
   * @param msg 
   *            The exceptions message.
   * 
   * @param mlDataList 
   *            The exceeding MLData parameters.
   */
  public MLExpansionHistoryOverflowException(String msg, MLData[] mlDataList) {
    // The array is stored as given, not copied. Callers in this package pass every entry, not only
    // those beyond the bound.
    super(msg);
    this.mlDataList = mlDataList;
  }

  /**
   * Creates an MLExpansionHistoryOverflowException with the exceeding MLData
   * parameters.
   * 
   * @param excessMLDataList
   *             The exceeding MLData parameters.
   */
  public MLExpansionHistoryOverflowException(MLData[] excessMLDataList) {
    // This constructor sets no message, only the MLData array.
    this.mlDataList = excessMLDataList;
  }

  /**
   * Returns the exceeding MLData parameters.
   * 
   * @return The exceeding MLData parameters.
   */
  public MLData[] getMLDataList() {
    return mlDataList;
  }

}
