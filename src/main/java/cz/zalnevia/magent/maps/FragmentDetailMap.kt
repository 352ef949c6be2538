/*
 * Reuses the client map unchanged, bound to the QCClientMap query class.
 */
package cz.zalnevia.magent.maps

class FragmentDetailMap : FragmentClientMap<FragmentClientMap.QCClientMap>()
