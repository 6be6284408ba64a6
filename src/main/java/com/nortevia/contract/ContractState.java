/*
 * Three states a contract can be in: blank, unsigned or active.
 */
package com.nortevia.contract;

public enum ContractState {
    BLANK,
    UNSIGNED,
    ACTIVE
}
