/*
 * Declares trial callbacks: two boolean checks decide whether a given survey or reminder config
 * should show, and the on methods receive survey, trial-phase and reminder configs.
 */
package app.config.policy;

import com.mobophiles.common.config.trial.ReminderConfig;
import com.mobophiles.common.config.trial.SurveyConfig;
import com.mobophiles.common.config.trial.TrialPhaseConfig;

public interface TrialNotifier {

     void refresh();

     boolean shouldShowSurvey(SurveyConfig config);
 
     void onSurvey(SurveyConfig config);

     void onTrialPhase(TrialPhaseConfig config);

     boolean shouldShowReminder(ReminderConfig config);

     void onReminder(ReminderConfig config);
}
