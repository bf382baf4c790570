package com.garvarex.cloud.beta;

// Manages beta features, enabled and disabled
// by a key in the features section of the dictionary
public class BetaFeatureSet {
  public AvahiWatcher avahiwatcher;
  public PasswordRotator passwordrotator;

  public void Init() {
    avahiwatcher = new AvahiWatcher();
    avahiwatcher.Init();

    passwordrotator = new PasswordRotator();
    passwordrotator.Init();
  }

  /**
   * The null checks let Destroy run even if Init never ran or stopped partway.
   */
  public void Destroy() {
    if (avahiwatcher != null) avahiwatcher.Destory();
    if (passwordrotator != null) passwordrotator.Destory();
  }
}
