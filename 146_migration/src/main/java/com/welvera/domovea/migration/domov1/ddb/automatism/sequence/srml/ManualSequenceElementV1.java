package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.List;

/**
 * Common view of the nodes in the manual sequence graph. Transitions link elements by target id,
 * which ManualSequenceV1.getElement resolves.
 */
public interface ManualSequenceElementV1 {

  /**
   * Retourne l'identifiant de l'élément.
   * @return identifiant de l'élément
   */
  String getId();

  /**
   * Retourne la liste de toutes les transitions présentes pour cet élément.
   * @return liste de toutes les transitions présentes pour cet élément
   */
  List<TransitionV1> getAllTransitions();

  /**
   * Retourne la transition vers l'élément suivant dans le scénario.
   * @return transition vers l'élément suivant dans le scénario
   */
  TransitionV1 getTransitionForNextElement();

}
