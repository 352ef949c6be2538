/*
 * The two print layouts: a full A4 page or thermal paper.
 */
package cz.zalnevia.magent.order;

enum PrintStyle {A4, ThermoPaper};
