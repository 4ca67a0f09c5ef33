import { Injectable } from '@angular/core';
import { NativeDateAdapter } from '@angular/material/core';

// Shows and reads dates as dd/MM/yyyy, the display format of the application.
@Injectable()
export class AppDateAdapter extends NativeDateAdapter {
  override format(date: Date): string {
    const day = ('0' + date.getDate()).slice(-2);
    const month = ('0' + (date.getMonth() + 1)).slice(-2);
    return day + '/' + month + '/' + date.getFullYear();
  }

  override parse(value: any): Date | null {
    const parts = String(value || '').split('/');
    return parts.length === 3 ? new Date(Number(parts[2]), Number(parts[1]) - 1, Number(parts[0])) : null;
  }
}
